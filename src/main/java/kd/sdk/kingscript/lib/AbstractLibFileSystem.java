/*
 * Serves script modules to the GraalVM polyglot engine as a read-only virtual file system. Path
 * parsing yields plain Paths, and creating, deleting or listing throws
 * UnsupportedOperationException. Each opened file becomes a ByteSeekableByteChannel holding
 * compiled script text. Opening a file strips the current account prefix and checks a global
 * channel cache keyed by coverage flag, debug flag and formatted path; on a miss it resolves the
 * path through subclass lookups, the script store or third-party SDK sources, and transpiles when
 * no usable compiled form exists. Versions from ScriptVersionManager decide whether cached
 * channels are still valid, and an attached compile module bypasses the cache for the scripts it
 * contains.
 */
package kd.sdk.kingscript.lib;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.lib.store.ScriptMixedStore;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.lib.thirdpart.SdkEnum;
import kd.sdk.kingscript.lib.thirdpart.SdkUtil;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.monitor.cost.Cost;
import kd.sdk.kingscript.monitor.cost.EngineCostType;
import kd.sdk.kingscript.test.KSUnitTestContext;
import kd.sdk.kingscript.transpiler.TransResult;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

import org.apache.commons.lang3.StringUtils;
import org.graalvm.polyglot.io.FileSystem;
import org.slf4j.Logger;

/**
 * Subclasses supply module lookup and the module map, while this base class owns caching,
 * compilation and account prefixing.
 */
public abstract class AbstractLibFileSystem implements FileSystem {

    protected static final Logger logger = Logs.getLogger();

    /**
     * Holds the current library module and the last loaded path. doNewByteChannel reads the module
     * from here and needs it to be non-null when a path is resolved through the script store.
     */
    protected final LibFileSystemContext context = new LibFileSystemContext();
    protected final ScriptStore scriptStore;
    private final TypeScriptLibTranspiler transpiler;
    /**
     * Master switch for debuggable loading: a path is treated as debuggable only when this is true
     * and DebugConfig also enables it.
     */
    private boolean debug;
    //累加编译脚本搜集模式下，缓存编译脚本到库模块
    protected LibModule compileLibModule;

    public AbstractLibFileSystem(TypeScriptLibTranspiler transpiler,
                                 ScriptStore scriptStore,
                                 boolean debug) {
        this.transpiler = transpiler;
        this.debug = debug;
        this.scriptStore = scriptStore;
    }

    /**
     * 累加编译脚本使用，添加编译库模块
     *
     * @param compileLibModule 编译库
     */
    public void attachCompile(LibModule compileLibModule) {
        getLibModules().put("", compileLibModule);
        ((ScriptMixedStore) scriptStore).setLibFileSystem((LibFileSystem) this);
        this.compileLibModule = compileLibModule;
    }

    /**
     * Removes the empty-name module entry and clears the attached module, so isCompilingScript
     * returns false again and caching resumes.
     */
    public void detachCompile() {
        getLibModules().remove("");
        ((ScriptMixedStore) scriptStore).setLibFileSystem((LibFileSystem) this);
        compileLibModule = null;
    }

    public boolean isCompileAttached() {
        return compileLibModule != null;
    }

    /**
     * True only when a compile module is attached and that module can resolve the given path.
     */
    private boolean isCompilingScript(String scriptPath) {
        if (compileLibModule == null) {
            return false;
        }
        if (compileLibModule.tryLookupPaths(scriptPath) != null) {
            return true;
        }
        return false;
    }

    public LibFileSystemContext getLibFileSystemContext() {
        return context;
    }

    public ScriptStore getScriptStore() {
        return scriptStore;
    }

    private Path makeRootPath(String path) {
        return Paths.get(path);
    }


    protected abstract String tryLookupPaths(String moduleName, String... paths);

    protected abstract String tryLookupPath(String path, String scriptPath);

    protected abstract Map<String, LibModule> getLibModules();

    protected abstract Set<String> getLibModuleNameSetWithAlias();

    @Override
    public Path parsePath(URI uri) {
        return makeRootPath(uri.toString());
    }

    @Override
    public Path parsePath(String path) {
        return makeRootPath(path);
    }

    @Override
    public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
    }

    @Override
    public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(Path path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteSeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
        return newByteChannel(path.toString());
    }

    /**
     * Entry point for raw path strings. After stripping the account prefix, it records the channel
     * as the last one loaded in the thread's KingScriptContext when a context exists. A
     * ScriptException from loading propagates to the caller.
     */
    public ByteSeekableByteChannel newByteChannel(String path) throws IOException {
        path = formatAccountPath(path);
        ByteSeekableByteChannel bc = doNewByteChannel(path);
        KingScriptContext ctx = KingScriptContext.get();
        if (ctx != null) {
            ctx.setLastLoaded(bc);
        }
        return bc;
    }

    /**
     * Strips a prefix only for the current account. With account A1, A1#lib/x.ts becomes lib/x.ts,
     * while B2#lib/x.ts is left unchanged.
     */
    private String formatAccountPath(String path) {
        String accountPrefix = AccountProvider.get().getAccountId() + "#";
        if (path.startsWith(accountPrefix)) {
            path = path.substring(accountPrefix.length());
        }
        return path;
    }

    /**
     * 取得libFileSystemCache key
     */
    private String getLibFileSystemCacheKey(boolean debuggable, String formattedFilePath, boolean needCover) {
        return (needCover ? "1" : "0") + '#' + (debuggable ? "1#" : "0#") + formattedFilePath;
    }

    /**
     * 判断脚本是否需要更新
     */
    public boolean hasUpdated(String scriptPath) {
        if (isCompilingScript(scriptPath)) {
            return true;
        }
        //先判断版本号
        String cacheVersion = ScriptVersionManager.getVersion(scriptPath, getLibModules().values());
        //判断channel version
        Collection<LibModule> libModules = getLibModules().values();
        String formattedFilePath = ScriptPathFormat.format(scriptPath, libModules);
        boolean debuggable = this.debug && DebugConfig.isDebuggable(formattedFilePath);
        boolean needCover = KSUnitTestContext.isNeedCover(formattedFilePath);
        String cacheKey = getLibFileSystemCacheKey(debuggable, formattedFilePath, needCover);
        Map<String, ByteSeekableByteChannel> libFileSystemCache = GlobalCache.get().getLibFileSystemCache();
        ByteSeekableByteChannel bc = libFileSystemCache.get(cacheKey);
        // When either lookup misses and the account is not the shared one, both lookups are redone
        // under the accountId# prefix, matching how doNewByteChannel stores scripts for non-shared
        // accounts.
        if (cacheVersion == null || bc == null) {
            String accountId = AccountProvider.get().getAccountId();
            if (!"ACCOUNT_SHARED".equals(accountId)) {
                String accountCacheKey = accountId + "#" + cacheKey;
                String versionKey = accountId + "#" + scriptPath;
                cacheVersion = ScriptVersionManager.getVersion(versionKey, getLibModules().values());
                bc = libFileSystemCache.get(accountCacheKey);
            }
        }
        //判断版本号
        return cacheVersion == null || bc == null
                || !cacheVersion.equals(bc.getVersion());
    }

    /**
     * Returns a fresh copy of a cached channel whose version still matches the recorded one, or
     * null. The unprefixed key is tried first, then, for non-shared accounts, the
     * accountId#-prefixed key.
     */
    private ByteSeekableByteChannel getCachedBC(Map<String, ByteSeekableByteChannel> cache,
                                                Collection<LibModule> libModules,
                                                String path,
                                                boolean debuggable, boolean needCover) {
        String cacheKey = getLibFileSystemCacheKey(debuggable, path, needCover);
        String debuggableCacheKey = getLibFileSystemCacheKey(!debuggable, path, needCover);

        ByteSeekableByteChannel bc = cache.get(cacheKey);
        if (bc != null) {
            String version = ScriptVersionManager.getVersion(path, libModules);
            if (Objects.equals(bc.getVersion(), version)) {
                return bc.copy(); // 返回copy bc，避免缓存的bc被并发使用
            } else {
                //脚本被修改了，清理缓存
                cache.remove(cacheKey);
                // The entry with the opposite debug flag is removed as well, since both variants
                // were built from the now outdated script.
                cache.remove(debuggableCacheKey);
                bc = null;
            }
        }

        //非共享账套时，再查带账套前缀的缓存
        String accountId = AccountProvider.get().getAccountId();
        if (!"ACCOUNT_SHARED".equals(accountId)) {
            String accountCacheKey = accountId + "#" + cacheKey;
            bc = cache.get(accountCacheKey);
            if (bc != null) {
                String versionKey = accountId + "#" + path;
                String version = ScriptVersionManager.getVersion(versionKey, libModules);
                if (Objects.equals(bc.getVersion(), version)) {
                    return bc.copy(); // 返回copy bc，避免缓存的bc被并发使用
                } else {
                    //脚本被修改了，清理缓存
                    cache.remove(accountCacheKey);
                    //debuggable
                    String accountDebuggableCacheKey = accountId + "#" + debuggableCacheKey;
                    cache.remove(accountDebuggableCacheKey);
                    // A stale account entry ends the search with null, so the caller reloads from
                    // the store.
                    return null;
                }
            }
        }
        return bc;
    }

    /**
     * 合并多个sdk包文件，并对合并后的脚本进行转译
     *
     * @param bc 原始脚本通道
     */
    private ByteSeekableByteChannel getMergedBc(ByteSeekableByteChannel bc) {
        if (bc == null) {
            return null;
        }
        String path = bc.getScriptPath();
        SdkEnum sdkEnum = SdkUtil.getSdkEnum(path);
        // Plain TS files, and paths for which SdkUtil returns no SDK list, come back unchanged;
        // only SDK bundles are merged.
        if (sdkEnum == SdkEnum.TS_FILE) {
            return bc;
        }
        List<String> sdkList = SdkUtil.getSdkList(sdkEnum, path);
        if (sdkList == null) {
            return bc;
        }
        String mergedOriginScript = SdkUtil.mergeSdkList(sdkEnum, bc.getOriginalScript(), sdkList);
        try {
            //无论何种格式，都对mergedOriginScript进行转译
            TransResult transResult = this.transpiler.trans(mergedOriginScript, bc.getScriptPath(), bc.getScriptInfo());
            return new ByteSeekableByteChannel(
                    bc.getScriptPath(),
                    bc.getFormattedScriptPath(),
                    bc.getLookupPath(),
                    mergedOriginScript, transResult.getCode(),
                    transResult.getSourceMap(),
                    bc.getVersion(),
                    bc.getScriptInfo(),
                    bc.getAccountId());
        } catch (Exception ex) {
            // On transpile failure the error is logged and the unmerged channel is returned
            // instead of failing the load.
            logger.error("getMergedBc Transpile error", ex);
        }
        return bc;
    }

    /**
     * Resolves, compiles and caches one script, timing the whole load under engine_load_script.
     * Throws ScriptException when the subclass lookups, the store and the SDK sources all fail to
     * produce content.
     */
    private ByteSeekableByteChannel doNewByteChannel(String path) {
		try (Cost cost = Collector.cost(EngineCostType.engine_load_script.name(), path)) {
			Map<String, ByteSeekableByteChannel> cache = GlobalCache.get().getLibFileSystemCache();
			// Backslashes become forward slashes, so Windows-style paths share cache keys with
			// Unix-style ones.
			String filePath = path.replace('\\', '/');
			// A global request is a /@ or @ path, or any path while the current module is in dev
			// mode. Only global requests can hit the cache before path resolution, and only they
			// are also cached under the requested file path.
			boolean globalPathRequest = filePath.startsWith("/@") //全域库请求
					|| filePath.startsWith("@") // 行业库请求
					|| (context.getLibModule() != null && context.getLibModule().isDevMode());

			Collection<LibModule> libModules = getLibModules().values();
			String formattedFilePath = ScriptPathFormat.format(filePath, libModules);
			boolean debuggable = this.debug && DebugConfig.isDebuggable(formattedFilePath);
			boolean needCover = KSUnitTestContext.isNeedCover(formattedFilePath);
			if (globalPathRequest && !isCompilingScript(formattedFilePath)) {
				// 从缓存中获取脚本内容
				ByteSeekableByteChannel bc = getCachedBC(cache, libModules, formattedFilePath, debuggable, needCover);
				if (bc != null) {
					return getMergedBc(bc);
				}
			}

			String lookupPath = null;

			// For /@ paths and modules whose names start with @, the candidates from
			// ScriptPaths.tryPaths, which depend on debuggable, are tried in the named module.
			PathResolver pr = PathResolver.resolve(filePath, getLibModuleNameSetWithAlias());
			if (filePath.startsWith("/@") || pr.moduleName.startsWith("@")) {
				String basePath = pr.scriptPath;
				String[] tryPaths = ScriptPaths.tryPaths(basePath, debuggable);
				lookupPath = tryLookupPaths(pr.moduleName, tryPaths);
			}

			boolean isThirdPartModuleExists = false;
			String scriptPath = "";
			String formattedScriptPath = "";
			String cacheKey = "";
			ScriptInfo scriptInfo = null;
			if (lookupPath == null) {
				// Fallback resolution. If it also fails, the path is treated as a third-party SDK
				// script assembled from SdkUtil sources.
				lookupPath = ScriptPaths.tryLookupPath(filePath, pr, this, debuggable);
				if (lookupPath == null) {
					LibModule currentLibModule = context.getLibModule();
					if (!globalPathRequest && null != currentLibModule && currentLibModule.isDevMode()) {
						globalPathRequest = true;
					}

					//可能是第三方sdk包，读取sdk脚本并组装scriptInfo
					lookupPath = formattedFilePath;
					scriptPath = formattedFilePath;
					cacheKey = getLibFileSystemCacheKey(debuggable, lookupPath, needCover);
					context.setLastLoadFullPath(lookupPath);

					SdkEnum sdkEnum = SdkUtil.getSdkEnum(lookupPath);
					List<String> sdkList = SdkUtil.getSdkList(sdkEnum, lookupPath);
					String originalScript = SdkUtil.mergeSdkList(sdkEnum, "", sdkList);
					if (StringUtils.isBlank(originalScript)) {
						String msg = "Lib file does not exists: lookupPath=" + lookupPath;
						throw new ScriptException(msg);
					}
					String accountId = RequestContext.get().getAccountId();
					// SDK scripts get a fixed version of 1.0.0 and the request's account, and
					// formattedScriptPath stays empty for them.
					scriptInfo =
							new ScriptInfo(originalScript,
									"1.0.0",
									"sdkvendor",
									originalScript, "", "", accountId);
					isThirdPartModuleExists = true;
				}
			}

			if (!isThirdPartModuleExists) {
				//在此处对路径进行处理。
				//对@全域库/同租户行业库/业务库 当前的库已经加载的可以直接对lookupPath的前面拼接
				LibModule currentLibModule = context.getLibModule();
				// currentLibModule must be non-null here, because store-backed scripts always get
				// their full path from the current module.
				if (!globalPathRequest && currentLibModule.isDevMode()) {
					globalPathRequest = true;
				}

				scriptPath = currentLibModule.getScriptPath(lookupPath);
				formattedScriptPath = ScriptPathFormat.format(scriptPath, libModules);
				context.setLastLoadFullPath(scriptPath);
				context.setLastLoadFullPath(formattedScriptPath);
				cacheKey = getLibFileSystemCacheKey(debuggable, formattedScriptPath, needCover);

				// The cache is checked again with the resolved script path, which can differ from
				// the requested one.
				if (!isCompilingScript(formattedFilePath)) { //脚本不在累加编译中，才走缓存
					// 从缓存中获取脚本内容
					ByteSeekableByteChannel bc = getCachedBC(cache, libModules, formattedScriptPath, debuggable,
							needCover);
					if (bc != null) {
						return getMergedBc(bc);
					}
				}
				scriptInfo = scriptStore.load(lookupPath);
				if (scriptInfo == null) {
					String msg = "Lib file does not exists: lookupPath=" + lookupPath;
					throw new ScriptException(msg);
				}
			}

		String accountId = scriptInfo.getAccountId();
		String originalScript = scriptInfo.getScript();
		String compiledScriptContent = scriptInfo.getCompileScript();
		String version = scriptInfo.getVersion();
		String scriptType = scriptInfo.getScriptType();
		String compiledVersion = scriptInfo.getCompiledVersion();

		boolean isCompilingScript = isCompilingScript(formattedFilePath);

		String compiledScript = null;
		SourceMap sourceMap = null;
		List<ImportDeclaration> importDeclarations = null;
		// The lower-cased lookup path picks the route. .js and .d.ts files pass through as they
		// are, and encrypted scripts are decrypted. Stored compiled text is decrypted unless
		// coverage needs a fresh transpile, and a missing compiled form is transpiled from source.
		String lw = lookupPath.toLowerCase();
		if (lw.endsWith(".d.ts") || lw.endsWith(".js")) { // javascript or .d.ts
			compiledScript = originalScript;
		} else if (CryptoUtil.isCryptoScript(lw)) {
			compiledScript = CryptoUtil.decrypt(originalScript);
		} else if (StringUtils.isNotBlank(compiledScriptContent)) {
			if (needCover && !StringUtils.isBlank(originalScript)) {
				TransResult transResult = this.transpiler.trans(originalScript, scriptPath, scriptInfo);
				compiledScript = transResult.getCode();
				importDeclarations = transResult.getImportDeclarations();
			} else {
				compiledScript = CryptoUtil.decrypt(compiledScriptContent);
			}
			String srcMap = scriptInfo.getSourceMap();
			if (StringUtils.isNotBlank(srcMap)) {
				sourceMap = SourceMap.decode(srcMap, false);
			}
			//兼容老数据，老脚本无版本号，需要重新转译生产sourceMap
			if (StringUtils.isNotBlank(originalScript) && StringUtils.isBlank(compiledVersion)) {
				TransResult transResult = this.transpiler.trans(originalScript, scriptPath, scriptInfo);
				compiledScript = transResult.getCode();
				sourceMap = transResult.getSourceMap();
				importDeclarations = transResult.getImportDeclarations();
			}
		} else if (StringUtils.isNotBlank(originalScript) && StringUtils.isBlank(compiledScript)) {
		    //版本兼容：编译编脚本为空，但是脚本内容不为空，需要重新转译；
			TransResult transResult = this.transpiler.trans(originalScript, scriptPath, scriptInfo);
			compiledScript = transResult.getCode();
			sourceMap = transResult.getSourceMap();
			importDeclarations = transResult.getImportDeclarations();
		} else if (isCompilingScript) {  //支持累加编译
			TransResult transResult = this.transpiler.trans(originalScript, scriptPath, scriptInfo);
			compiledScript = transResult.getCode();
			sourceMap = transResult.getSourceMap();
			importDeclarations = transResult.getImportDeclarations();
		}

		// A script with a declared type but no compiled code is rejected. Untyped scripts fall
		// back to empty code so the channel constructor gets a non-null string.
		if (StringUtils.isNotBlank(scriptType) && compiledScript == null) {
			throw new ScriptException(lookupPath + " is not compiled.Please save again.");
		}
		if (compiledScript == null) {
			compiledScript = "";
		}

		String newFormattedScriptPath = formattedScriptPath, newLookupPath = lookupPath, newCacheKey = cacheKey,
				newFormattedFilePath = formattedFilePath;
		// For non-shared accounts, accountId# goes in front of every path and key. With account
		// A1, key 0#0#lib/a.ts becomes A1#0#0#lib/a.ts, the form getCachedBC and hasUpdated look
		// for.
		if (!"ACCOUNT_SHARED".equals(accountId)) {
			newFormattedScriptPath = accountId + "#" + formattedScriptPath;
			newLookupPath = accountId + "#" + lookupPath;
			newCacheKey = accountId + "#" + cacheKey;
			newFormattedFilePath = accountId + "#" + formattedFilePath;
		}
		ByteSeekableByteChannel bc =
				new ByteSeekableByteChannel(scriptPath, newFormattedScriptPath, newLookupPath, originalScript,
						compiledScript, sourceMap, version, scriptInfo, accountId);

		bc.setImportDeclarations(importDeclarations);
		// Scripts under accumulative compilation are neither cached nor versioned, so every load
		// rebuilds them.
		if (!isCompilingScript) {
			cache.put(newCacheKey, bc);
			//全域库请求的脚本，还需要插入formattedFilePath到缓存
			if (globalPathRequest) {
				//路径相同则按文件路径缓存，否则记录两路径的对应关系
				if (newFormattedFilePath.equals(newFormattedScriptPath)) {
					String filePathCacheKey = getLibFileSystemCacheKey(debuggable, formattedFilePath, needCover);
					if (!"ACCOUNT_SHARED".equals(accountId)) {
						filePathCacheKey = accountId + "#" + filePathCacheKey;
					}
					cache.put(filePathCacheKey, bc);
				}
				if (!newFormattedFilePath.equals(newFormattedScriptPath)) {
					ScriptVersionManager.setSamePath(newFormattedFilePath, newFormattedScriptPath, libModules);
				}
			}
			// getCachedBC and hasUpdated compare cached channel versions against this version
			// recorded under the requested path.
			ScriptVersionManager.setVersion(newFormattedFilePath, version, libModules);
		}
		// SDK channels already hold merged sources, so only store-backed channels go through
		// getMergedBc. The cached entry remains the unmerged channel.
		return isThirdPartModuleExists ? bc : getMergedBc(bc);
		}
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolves against the root and normalizes, so a/../b becomes /b. toRealPath returns this same
     * result.
     */
    @Override
    public Path toAbsolutePath(Path path) {
        return Paths.get("/").resolve(path).normalize();
    }

    @Override
    public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
        return toAbsolutePath(path);
    }

    /**
     * Every path is reported as a regular file, whatever attributes are requested.
     */
    @Override
    public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
        return Collections.singletonMap("isRegularFile", Boolean.TRUE);
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public String getMimeType(Path path) {
        // Every file is handed to the engine as an ES module.
        return "application/javascript+module";
    }

}
