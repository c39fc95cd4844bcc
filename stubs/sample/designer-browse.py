# In a designer: browses the tags each sample historian holds.
for historian in ["Core", "Local"]:
    results = system.historian.browse(rootPath="histprov:%s:/prov:default:/tag:Line" % historian).getResults()
    print "designer: %s holds %s" % (historian, [str(r.getPath()) for r in results])
