package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * SET option value: the settings of the script runner. Options may be shortened as in SQL*Plus,
 * for example FEED for FEEDBACK; an unknown option is reported.
 */
public class SetCommand extends CommandListener implements IStoreCommand {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String text = cmd.getSql().trim();
		String[] parts = text.split("\\s+", 3);
		if (parts.length < 2) {
			report(ctx, Messages.format("UNKNOWN_SET_OPTION", ""));
			return true;
		}
		String option = parts[1].toUpperCase(Locale.US);
		String value = parts.length > 2 ? parts[2].trim() : "";
		String upperValue = value.toUpperCase(Locale.US);
		if (is(option, "ECHO", 4)) {
			ctx.setEcho(isOn(upperValue));
		} else if (is(option, "FEEDBACK", 4)) {
			if (upperValue.equals("OFF")) {
				ctx.setFeedback(ScriptRunnerContext.FEEDBACK_OFF);
			} else if (upperValue.equals("ON") || upperValue.isEmpty()) {
				ctx.setFeedback(ScriptRunnerContext.FEEDBACK_ON);
			} else if (upperValue.equals("ONLY")) {
				ctx.setFeedback(ScriptRunnerContext.FEEDBACK_ONLY);
			} else {
				Integer rows = number(ctx, "FEEDBACK", value);
				if (rows != null) {
					ctx.setFeedback(rows.intValue() == 0 ? ScriptRunnerContext.FEEDBACK_OFF : rows.intValue());
				}
			}
		} else if (is(option, "VERIFY", 3)) {
			ctx.setVerify(isOn(upperValue));
		} else if (is(option, "DEFINE", 3)) {
			if (upperValue.equals("ON") || upperValue.equals("OFF")) {
				if (isOn(upperValue)) {
					ctx.setSubstitutionChar('&');
				}
				ctx.setSubstitutionOn(isOn(upperValue));
			} else if (value.length() == 1) {
				ctx.setSubstitutionChar(value.charAt(0));
				ctx.setSubstitutionOn(true);
			} else if (value.length() == 3 && value.charAt(0) == '\'' && value.charAt(2) == '\'') {
				ctx.setSubstitutionChar(value.charAt(1));
				ctx.setSubstitutionOn(true);
			}
		} else if (is(option, "SCAN", 4)) {
			ctx.setScanOn(isOn(upperValue));
			ctx.setSubstitutionOn(isOn(upperValue));
			ctx.putProperty(ScriptRunnerContext.SETSCAN, isOn(upperValue) ? "ON" : "OFF");
		} else if (is(option, "ESCAPE", 3)) {
			if (upperValue.equals("ON") || upperValue.equals("OFF")) {
				if (isOn(upperValue)) {
					ctx.setEscapeChar('\\');
				}
				ctx.setEscape(isOn(upperValue));
			} else if (value.length() == 1) {
				ctx.setEscapeChar(value.charAt(0));
				ctx.setEscape(true);
			}
		} else if (is(option, "CONCAT", 3)) {
			if (upperValue.equals("OFF")) {
				ctx.setSubstitutionTerminateChar(null);
			} else if (upperValue.equals("ON")) {
				ctx.setSubstitutionTerminateChar('.');
			} else if (value.length() == 1) {
				ctx.setSubstitutionTerminateChar(value.charAt(0));
			}
		} else if (is(option, "TERMOUT", 4)) {
			ctx.setSupressOutput(!isOn(upperValue));
		} else if (is(option, "PAGESIZE", 5)) {
			putNumber(ctx, "PAGESIZE", ScriptRunnerContext.SETPAGESIZE, value);
		} else if (is(option, "LINESIZE", 3)) {
			putNumber(ctx, "LINESIZE", ScriptRunnerContext.SETLINESIZE, value);
		} else if (is(option, "LONG", 4)) {
			putNumber(ctx, "LONG", ScriptRunnerContext.SETLONG, value);
		} else if (is(option, "NUMWIDTH", 3)) {
			putNumber(ctx, "NUMWIDTH", ScriptRunnerContext.SETNUMWIDTH, value);
		} else if (is(option, "NEWPAGE", 4)) {
			putNumber(ctx, "NEWPAGE", ScriptRunnerContext.NEWPAGE, value);
		} else if (is(option, "ARRAYSIZE", 3)) {
			if (number(ctx, "ARRAYSIZE", value) != null) {
				ctx.putProperty(ScriptRunnerContext.ARRAYSIZE, value);
			}
		} else if (is(option, "HEADING", 3)) {
			ctx.putProperty(ScriptRunnerContext.SETHEADING, isOn(upperValue) ? "ON" : "OFF");
		} else if (is(option, "TIMING", 4)) {
			ctx.putProperty(ScriptRunnerContext.SHOWTIMING, isOn(upperValue));
		} else if (is(option, "SERVEROUTPUT", 9)) {
			setServerOutput(conn, ctx, upperValue.startsWith("ON"));
		} else if (is(option, "SQLFORMAT", 9)) {
			if (value.isEmpty() || upperValue.equals("DEFAULT")) {
				ctx.removeProperty(ScriptRunnerContext.SQL_FORMAT);
			} else {
				ctx.putProperty(ScriptRunnerContext.SQL_FORMAT, value.split("\\s+")[0].toLowerCase(Locale.US));
				ctx.putProperty(ScriptRunnerContext.SQL_FORMAT_FULL, value.split("\\s+"));
			}
		} else if (is(option, "AUTOCOMMIT", 4)) {
			boolean on = isOn(upperValue) || upperValue.startsWith("IMM");
			ctx.putProperty(ScriptRunnerContext.AUTOCOMMITSETTING, on ? ScriptRunnerContext.AUTOCOMMITON : ScriptRunnerContext.AUTOCOMMITOFF);
			ctx.putProperty(ScriptRunnerContext.CHECKBOXAUTOCOMMIT, on);
			if (conn != null) {
				try {
					conn.setAutoCommit(on);
				} catch (SQLException e) {
					report(ctx, e.getLocalizedMessage());
				}
			}
		} else if (is(option, "NULL", 4)) {
			ctx.putProperty(ScriptRunnerContext.SETNULL, unquote(value));
		} else if (is(option, "COLSEP", 6)) {
			ctx.putProperty(ScriptRunnerContext.SETCOLSEP, unquote(value));
		} else if (is(option, "APPINFO", 4)) {
			if (upperValue.equals("ON") || upperValue.equals("OFF")) {
				ctx.putProperty(ScriptRunnerContext.APPINFO, isOn(upperValue));
			} else {
				ctx.putProperty(ScriptRunnerContext.APPINFO, Boolean.TRUE);
				ctx.putProperty(ScriptRunnerContext.APPINFOSTRING, unquote(value));
			}
		} else if (is(option, "PAUSE", 3)) {
			if (upperValue.equals("ON") || upperValue.equals("OFF")) {
				ctx.putProperty(ScriptRunnerContext.SET_PAUSE, isOn(upperValue));
			} else {
				ctx.putProperty(ScriptRunnerContext.SET_PAUSE_VALUE, unquote(value));
			}
		} else if (is(option, "SQLPROMPT", 4)) {
			ctx.setPrompt(unquote(value));
		} else if (is(option, "TRIMSPOOL", 5)) {
			ctx.putProperty(ScriptRunnerContext.SETTRIMSPOOL, isOn(upperValue));
		} else if (is(option, "TRIMOUT", 5)) {
			ctx.putProperty(ScriptRunnerContext.SETTRIMOUT, isOn(upperValue));
		} else if (is(option, "WRAP", 3)) {
			ctx.putProperty(ScriptRunnerContext.SETWRAP, isOn(upperValue) ? "ON" : "OFF");
		} else if (is(option, "SQLBLANKLINES", 5) || is(option, "TAB", 3)) {
			ctx.putProperty("script.runner.set." + option.toLowerCase(Locale.US), upperValue);
		} else {
			report(ctx, Messages.format("UNKNOWN_SET_OPTION", parts[1]));
		}
		return true;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	/**
	 * The settings that SET changes, as SET commands.
	 */
	@Override
	public String getStoreCommand(ScriptRunnerContext ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append("set echo ").append(ctx.isEchoOn() ? "on" : "off").append('\n');
		int feedback = ctx.getFeedback();
		sb.append("set feedback ").append(feedback == ScriptRunnerContext.FEEDBACK_OFF ? "off"
				: feedback == ScriptRunnerContext.FEEDBACK_ON ? "on" : String.valueOf(feedback)).append('\n');
		sb.append("set verify ").append(ctx.isVerifyOn() ? "on" : "off").append('\n');
		sb.append("set define ").append(ctx.getSubstitutionOn() ? "'" + ctx.getSubstitutionChar() + "'" : "off").append('\n');
		sb.append("set pagesize ").append(ctx.getProperty(ScriptRunnerContext.SETPAGESIZE)).append('\n');
		sb.append("set linesize ").append(ctx.getProperty(ScriptRunnerContext.SETLINESIZE)).append('\n');
		sb.append("set heading ").append(ctx.getProperty(ScriptRunnerContext.SETHEADING)).append('\n');
		sb.append("set timing ").append(ctx.getTiming() ? "on" : "off").append('\n');
		sb.append("set serveroutput ").append(ctx.isDbmsEnabled() ? "on" : "off");
		return sb.toString();
	}

	private static boolean is(String option, String name, int shortest) {
		return option.length() >= Math.min(shortest, name.length()) && name.startsWith(option);
	}

	private static boolean isOn(String upperValue) {
		return upperValue.equals("ON") || upperValue.equals("TRUE") || upperValue.equals("YES");
	}

	private static String unquote(String value) {
		if (value.length() > 1 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	private static Integer number(ScriptRunnerContext ctx, String option, String value) {
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			report(ctx, MessageFormat.format(Messages.getString("SET_VALUE_INVALID"), option));
			return null;
		}
	}

	private static void putNumber(ScriptRunnerContext ctx, String option, String property, String value) {
		Integer number = number(ctx, option, value);
		if (number != null) {
			ctx.putProperty(property, number);
		}
	}

	/**
	 * SERVEROUTPUT ON enables DBMS_OUTPUT on an Oracle session, so that the runner prints its
	 * lines after each statement.
	 */
	private static void setServerOutput(Connection conn, ScriptRunnerContext ctx, boolean on) {
		if (on) {
			ctx.enableDbmsOutput();
		} else {
			ctx.clearDbmsFlags();
		}
		ctx.putProperty(ScriptRunnerContext.SHOWSERVEROUTPUT, on);
		SQLPLUSUtil.setServerOutput(conn, on);
	}

	private static void report(ScriptRunnerContext ctx, String message) {
		SQLPLUSUtil.report(ctx, message);
	}
}
