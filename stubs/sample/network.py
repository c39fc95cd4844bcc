# Stores through the Remote historian (this gateway's Local historian over the gateway network)
# and through the History splitter (Core and Local), then reads the values back.
import java.util.Date as Date
import time

now = Date().getTime()
system.historian.storeDataPoints(paths=["histprov:Remote:/prov:default:/tag:Pipe/Flow"], values=[7.5], timestamps=[Date(now - 5000)])
system.historian.storeDataPoints(paths=["histprov:Split:/prov:default:/tag:Tank/Level"], values=[3.25], timestamps=[Date(now - 5000)])
time.sleep(1)
for historian, tag in [("Local", "Pipe/Flow"), ("Remote", "Pipe/Flow"), ("Core", "Tank/Level"), ("Local", "Tank/Level")]:
    data = system.historian.queryRawPoints(paths=["histprov:%s:/prov:default:/tag:%s" % (historian, tag)],
                                           startTime=Date(now - 60000), endTime=Date(now))
    print "network: %s %s: %s" % (historian, tag, [data.getValueAt(r, 1) for r in range(data.getRowCount())])
