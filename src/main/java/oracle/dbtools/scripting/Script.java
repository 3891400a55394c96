package oracle.dbtools.scripting;

/**
 * The text of a script and the file extension that names its language, such as "js".
 */
public class Script {
	/**
	 * Held without the leading dot; ScriptingUtils looks the engine up by it.
	 */
	private String extension;
	private String script;

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
