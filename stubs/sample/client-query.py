# In a client: reads back, over RPC, the largest value the gateway script stored in each historian
# during the last two whole minutes.
import java.util.Date as Date

minute = 60000
end = Date().getTime() // minute * minute + minute
for historian in ["Core", "Local"]:
    data = system.historian.queryAggregatedPoints(paths=["histprov:%s:/prov:default:/tag:Line/Flow" % historian],
                                                  aggregates=["Maximum"], returnSize=1,
                                                  startTime=Date(end - 2 * minute), endTime=Date(end))
    print "client: %s maximum: %s" % (historian, data.getValueAt(0, 1))
