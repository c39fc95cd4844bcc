# Stores in the Edge gateway's built-in historian, reads the values back and prints its statistics.
import java.util.Date as Date
import java.net.URL as URL
import java.util.Scanner as Scanner

now = Date().getTime()
path = "histprov:Edge Historian:/prov:default:/tag:Pump/Speed"
system.historian.storeDataPoints(paths=[path, path], values=[1.0, 2.0], timestamps=[Date(now - 2000), Date(now - 1000)])
data = system.historian.queryRawPoints(paths=[path], startTime=Date(now - 60000), endTime=Date(now))
print "edge: read back", [data.getValueAt(r, 1) for r in range(data.getRowCount())]
stats = Scanner(URL("http://127.0.0.1:8089/data/historian/edgehistorian/stats").openStream()).useDelimiter("\\A").next()
print "edge: statistics", stats
