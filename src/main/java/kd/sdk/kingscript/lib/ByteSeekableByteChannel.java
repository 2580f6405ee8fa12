/*
 * Wraps a script's compiled text as a read-only, forward-only byte channel for the polyglot
 * engine. Alongside it sit the paths, original source, source map, version, account and import
 * declarations that describe the script. Each instance builds its byte stream from the UTF-8
 * encoding of the compiled text, and seeking, position queries, writing and truncation throw, so
 * an instance can be read through only once. copy gives a new instance with the same metadata and
 * a fresh stream, which lets one cached channel be handed out repeatedly.
 */
package kd.sdk.kingscript.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.util.List;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

public class ByteSeekableByteChannel implements SeekableByteChannel {

    /**
     * Shared placeholder that stays open, ignores close and reports no compiled script, while its
     * empty string still backs a zero-length stream.
     */
    public static final ByteSeekableByteChannel EMPTY = new ByteSeekableByteChannel("", "", "", "", "", null, "", null, "") {

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public String getCompiledScript() {
            return null;
        }
    };

    /**
     * Length in bytes of the UTF-8 compiled text, not in characters, so é counts as 2.
     */
    private int size;
    private ReadableByteChannel channel;
    private String scriptPath;
    private String formattedScriptPath;
    private String lookupPath;
    private String originalScript;
    private String compiledScript;
    private SourceMap sourceMap;
    private String version;
    private ScriptInfo scriptInfo;
    private String accountId;
    private List<ImportDeclaration> importDeclarations;

    /**
     * Same as the full constructor, with the account id set to an empty string.
     */
    public ByteSeekableByteChannel(String scriptPath, String formattedScriptPath, String lookupPath,
                                   String originalScript, String compiledScript, SourceMap sourceMap, String version, ScriptInfo scriptInfo) {
        this(scriptPath, formattedScriptPath, lookupPath, originalScript, compiledScript, sourceMap, version, scriptInfo, "");
    }

    /**
     * compiledScript must be non-null, since its bytes are taken here to size and build the
     * stream.
     */
    public ByteSeekableByteChannel(String scriptPath, String formattedScriptPath, String lookupPath,
                                   String originalScript, String compiledScript, SourceMap sourceMap,
                                   String version, ScriptInfo scriptInfo, String accountId) {
        this.scriptPath = scriptPath;
        this.formattedScriptPath = formattedScriptPath;
        this.lookupPath = lookupPath;
        this.originalScript = originalScript;
        this.compiledScript = compiledScript;
        this.sourceMap = sourceMap;
        this.version = version;
        this.scriptInfo = scriptInfo;
        this.accountId = accountId;
        try {
            byte[] bytes = compiledScript.getBytes("UTF-8");
            size = bytes.length;
            channel = Channels.newChannel(new ByteArrayInputStream(bytes));
        } catch (UnsupportedEncodingException e) {
            throw new ScriptException(e);
        }
    }

    private ByteSeekableByteChannel() {
    }

    /**
     * Shares every metadata field by reference, including the source map and the import
     * declaration list. It builds a new stream over the compiled text, so each reader starts at
     * byte 0 no matter how far the original was read.
     */
    public ByteSeekableByteChannel copy() {
        ByteSeekableByteChannel bc = new ByteSeekableByteChannel();
        bc.size = this.size;
        bc.channel = this.channel;
        bc.scriptPath = this.scriptPath;
        bc.formattedScriptPath = this.formattedScriptPath;
        bc.lookupPath = this.lookupPath;
        bc.originalScript = this.originalScript;
        bc.compiledScript = this.compiledScript;
        bc.sourceMap = this.sourceMap;
        bc.version = this.version;
        bc.scriptInfo = this.scriptInfo;
        bc.accountId = this.accountId;
        bc.importDeclarations = this.importDeclarations;
        try {
            byte[] bytes = compiledScript.getBytes("UTF-8");
            bc.channel = Channels.newChannel(new ByteArrayInputStream(bytes));
        } catch (UnsupportedEncodingException e) {
            throw new ScriptException(e);
        }
        return bc;
    }

    public String getCompiledScript() {
        return compiledScript;
    }

    public SourceMap getSourceMap() {
        return sourceMap;
    }

    public String getOriginalScript() {
        return originalScript;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getFormattedScriptPath() {
        return formattedScriptPath;
    }

    public String getLookupPath() {
        return lookupPath;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SeekableByteChannel truncate(long sizeParam) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Always returns the fixed byte length, even after some bytes have been read.
     */
    @Override
    public long size() throws IOException {
        return size;
    }

    /**
     * Reads in order from the in-memory stream, returns -1 once every byte is consumed, and throws
     * after close.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    /**
     * Seeking is unsupported, so a consumed channel cannot be rewound; a copy is needed to read
     * the script again.
     */
    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long position() throws IOException {
        throw new UnsupportedOperationException();
    }

    public String getVersion() {
        return version;
    }

    public ScriptInfo getScriptInfo() {
        return scriptInfo;
    }

    public String getAccountId() {
        return accountId;
    }

    public List<ImportDeclaration> getImportDeclarations() {
        return importDeclarations;
    }

    /**
     * The loader sets this after construction, and copies made afterwards share the same list.
     */
    public void setImportDeclarations(List<ImportDeclaration> importDeclarations) {
        this.importDeclarations = importDeclarations;
    }
}
