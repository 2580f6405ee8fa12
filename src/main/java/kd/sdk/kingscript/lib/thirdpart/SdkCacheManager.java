/*
 * Keeps three local memory caches of third-party SDK data: packages, jars and modules. Each cache
 * is obtained by name from the common cache factory using the account id of the current
 * RequestContext, so entries are kept apart per account. A lazily created singleton exposes put,
 * get, remove and clear for each cache. Every call looks its cache up again, so the account in
 * effect at call time decides which cache is read or written. The nested classes are plain holders
 * for string lists.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

public class SdkCacheManager {
    /**
     * One configuration is shared by all three caches: timeout 3600 and at most 1000 items, set
     * once in the static block below.
     */
    private static final CacheConfigInfo CACHE_CONFIG = new CacheConfigInfo();
    static {
        CACHE_CONFIG.setTimeout(3600);
        CACHE_CONFIG.setMaxItemSize(1000);
    }
    private SdkCacheManager() {}
    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and the
     * JVM's class initialization makes that creation thread-safe.
     */
    private static class Holder {
        static final SdkCacheManager INSTANCE = new SdkCacheManager();
    }
    public static SdkCacheManager getInstance() {
        return Holder.INSTANCE;
    }
    /**
     * The cache name, combined with the account id, selects the cache. The jar and module methods
     * differ only in the name.
     */
    private LocalMemoryCache packageCache() {
        return CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(),
                "thirdpart_sdk_package_cache", CACHE_CONFIG);
    }
    private LocalMemoryCache jarCache() {
        return CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(),
                "thirdpart_sdk_jar_cache", CACHE_CONFIG);
    }
    private LocalMemoryCache moduleCache() {
        return CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(),
                "thirdpart_sdk_module_cache", CACHE_CONFIG);
    }
    public void putPackage(String packageName, PackageCacheObject value) {
        packageCache().put(packageName, value);
    }
    public PackageCacheObject getPackage(String packageName) {
        return (PackageCacheObject) packageCache().get(packageName);
    }
    public void removePackage(String packageName) {
        // The cache's remove takes an array of keys, so the single name is wrapped.
        packageCache().remove(new String[]{packageName});
    }
    public void clearPackage() {
        packageCache().clear();
    }
    public void putJar(String jarName, JarCacheObject value) {
        jarCache().put(jarName, value);
    }
    public JarCacheObject getJar(String jarName) {
        return (JarCacheObject) jarCache().get(jarName);
    }
    public void removeJar(String jarName) {
        jarCache().remove(new String[]{jarName});
    }
    public void clearJar() {
        jarCache().clear();
    }
    public void putModule(String moduleName, ModuleCacheObject value) {
        moduleCache().put(moduleName, value);
    }
    public ModuleCacheObject getModule(String moduleName) {
        return (ModuleCacheObject) moduleCache().get(moduleName);
    }
    public void removeModule(String moduleName) {
        moduleCache().remove(new String[]{moduleName});
    }
    public void clearModule() {
        moduleCache().clear();
    }
    /**
     * Clears all three caches for the current account, the same as calling the three clear methods
     * in turn.
     */
    public void clearAll() {
        packageCache().clear();
        jarCache().clear();
        moduleCache().clear();
    }
    /**
     * Returned for package-name lookups: ts serves TS_EXPORT paths and js serves JS_EXPORT paths
     * in SdkUtil.
     */
    public static class PackageCacheObject {
        private List<String> ts;
        private List<String> js;
        public List<String> getTs() { return ts; }
        public void setTs(List<String> ts) { this.ts = ts; }
        public List<String> getJs() { return js; }
        public void setJs(List<String> js) { this.js = js; }
    }
    /**
     * Returned for module-name lookups: reference serves index_reference.d.ts and index serves
     * index.d.ts.
     */
    public static class ModuleCacheObject {
        private List<String> reference;
        private List<String> index;
        public List<String> getReference() { return reference; }
        public void setReference(List<String> reference) { this.reference = reference; }
        public List<String> getIndex() { return index; }
        public void setIndex(List<String> index) { this.index = index; }
    }
    /**
     * Returned for jar-name lookups of -index.d.ts paths. Each list element is a whole declaration
     * text that SdkUtil merges namespace by namespace.
     */
    public static class JarCacheObject {
        private List<String> jar;
        public List<String> getJar() { return jar; }
        public void setJar(List<String> jar) { this.jar = jar; }
    }
}
