# Stores three values of one tag in each sample historian, then reads them back.
import java.util.Date as Date

now = Date().getTime()
times = [Date(now - 30000), Date(now - 20000), Date(now - 10000)]
for historian in ["Core", "Local"]:
    path = "histprov:%s:/prov:default:/tag:Line/Flow" % historian
    quality = system.historian.storeDataPoints(paths=[path] * 3, values=[1.5, 2.5, 4.0], timestamps=times,
                                               blockForResult=True)
    print "%s stored: %s" % (historian, quality)
    data = system.historian.queryRawPoints(paths=[path], startTime=Date(now - 60000), endTime=Date(now))
    for row in range(data.getRowCount()):
        print "%s read: %s" % (historian, [data.getValueAt(row, col) for col in range(data.getColumnCount())])
