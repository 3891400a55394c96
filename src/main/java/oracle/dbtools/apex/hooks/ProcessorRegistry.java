package oracle.dbtools.apex.hooks;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.ModApexSettings;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.fileUpload.ApexFileLoader;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;

import org.apache.commons.fileupload.FileItemStream;

/**
 * The processors of gateway requests: the procedures of the procedure.preProcess setting, called
 * before the requested procedure, those of procedure.postProcess, called after it, and the store
 * of uploaded files.
 */
public final class ProcessorRegistry {

	private ProcessorRegistry() {
	}

	/**
	 * Calls the procedures of the procedure.preProcess setting, in turn.
	 *
	 * @return DECLINED, the request is still to be handled
	 */
	public static IProcessor.STATUS preProcess(ModApexContext ctx) {
		// DECLINED is returned even when a procedure failed, because the error has already gone to
		// ctx.handleError.
		call(ctx, ModApexSettings.PROCEDURE_PREPROCESS);
		return IProcessor.STATUS.DECLINED;
	}

	/**
	 * Calls the procedures of the procedure.postProcess setting, in turn.
	 *
	 * @return DECLINED, the page is still to be written
	 */
	public static IProcessor.STATUS postProcess(ModApexContext ctx, OWAResults results) {
		call(ctx, ModApexSettings.PROCEDURE_POSTPROCESS);
		return IProcessor.STATUS.DECLINED;
	}

	/**
	 * Stores an uploaded file.
	 *
	 * @return HANDLED when the file is stored
	 */
	public static IProcessor.STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file)
			throws IOException {
		return FILE_UPLOAD.processFile(ctx, paramName, id, file);
	}

	/**
	 * Nothing runs when the setting is empty or the context is closed. Each entry is pasted into a
	 * block, so "a.b" becomes "begin a.b; end;". The first SQLException stops the remaining
	 * entries.
	 */
	private static void call(ModApexContext ctx, String setting) {
		final String procedures = ctx.getConfiguration().get(setting);
		if (NullOrEmpty.nullOrEmpty(procedures) || ctx.isClosed()) {
			return;
		}
		for (String procedure : Text.commaDelimited(procedures)) {
			ctx.debug("\n" + setting + ": " + procedure + "\n");
			try (CallableStatement stmt = ctx.getConnection().prepareCall("begin " + procedure + "; end;")) {
				stmt.execute();
			} catch (SQLException e) {
				ctx.handleError(e);
				return;
			}
		}
	}

	/**
	 * One loader serves every request, so all uploads share the lock of its synchronized
	 * checkDocMethod.
	 */
	private static final IFileUploadProcessor FILE_UPLOAD = new ApexFileLoader();
}
