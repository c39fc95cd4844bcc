# Writes tag values with system.tag.writeBlocking; the module's history actors store them.
import java.util.Date as Date
import time

start = Date().getTime()
for value in [10.0, 10.4, 12.0, 12.5, 20.0]:
    system.tag.writeBlocking(["[default]Line/Speed", "[default]Line/Temperature"], [value, value + 50])
    time.sleep(0.3)
time.sleep(1.5)
for tag in ["Line/Speed", "Line/Temperature"]:
    data = system.historian.queryRawPoints(paths=["[default]" + tag], startTime=Date(start - 1000), endTime=Date())
    print "tags: %s history: %s" % (tag, [data.getValueAt(r, 1) for r in range(data.getRowCount())])
