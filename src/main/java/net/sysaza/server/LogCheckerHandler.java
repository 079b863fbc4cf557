/*
 * Steps an elevated server log level back toward INFO once it has stayed unchanged for a
 * configured number of hours. checkLogLevel is called repeatedly. The first call after any level
 * change only records that level and the time; later calls compare the elapsed whole hours with
 * LogLevelResetRate. On reset, the server's znwServers record is patched only if its stored
 * LogLevel still matches, and the in-memory level is then set, which the next call sees as a fresh
 * change.
 */
package net.sysaza.server;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class LogCheckerHandler
{
	/**
	 * Shared state for checkLogLevel, which is synchronized so concurrent calls do not race on it.
	 */
	private static long logLastChanged = 0;
	private static NwLevel logLastLevel = null;
	private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("znwServers", BdmType.CLOUDAUTH);
	private static final Map<String, NwDataFieldType> TYPE_MAP = Map.of("ServerName", NwDataFieldType.TEXT);
	private LogCheckerHandler() {}

	protected static synchronized void checkLogLevel()
	{
		// Don't check log level if the server id isn't set
		if (StringUtils.isEmpty(ConfigProperties.getServerId())) return;

		// Don't check log level if current log level isn't set
		final NwLevel level = ConfigProperties.getLogLevel();
		if (level == null) return;

		// First check looks for a change in the current log level
		if (logLastLevel != level) {
			logLastLevel = level;
			logLastChanged = System.currentTimeMillis();
			return;
		}

		// Obtain reset rate in hours; only levels less specific than INFO are stepped back
		// one level once the reset rate has elapsed since the last change
		Integer resetRate = ConfigProperties.getProperty(Integer.class, "LogLevelResetRate", 4);
		// A null rate becomes 0, so the reset happens on the first call after the change is
		// recorded.
		if (resetRate == null) {
			resetRate = 0;
		}
		// Elapsed time is truncated to whole hours: with rate 4, 3h59m gives 3 and waits, while 4h
		// gives 4 and resets. INFO itself is excluded explicitly.
		if (level.isLessSpecificThan(NwLevel.INFO) && level != NwLevel.INFO &&
				(System.currentTimeMillis() - logLastChanged) / 3600000 >= resetRate) {
			final NwLevel newLevel = NwLevel.fromInt(level.toInt() + 1);
			NwServerLogger.info(() -> "Resetting log level from: " + level.getName() + " To: " + newLevel);
			changeServerLogLevel(level, newLevel);
			// Runs even when the database update was skipped or failed, since changeServerLogLevel
			// logs its errors instead of throwing.
			ConfigProperties.setServerLogLevel(newLevel);
		} else {
			NwServerLogger.trace(() -> "Log level does not require changing: " +
					level.getName() + " For (hours): " + (System.currentTimeMillis() - logLastChanged) / 3600000);
		}
	}

	private static void changeServerLogLevel(final NwLevel currentLevel, final NwLevel newLevel)
	{
		try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), BdmType.CLOUDAUTH)) {
			final NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(conn.getCtx(), TABLE_ENTRY)
					.setFieldTypeMap(TYPE_MAP)
					.setFilterCriteria(new Document("ServerName", ConfigProperties.getServerId()))
					.setForUpdate(true).setStreamMode(true).build();
			try (NwDbQueryResultSet resultSet = statement.execute(conn)) {
				if (resultSet.hasNext()) {
					final Document doc = resultSet.next();
					// A record without LogLevel is read as Error. If the stored value differs from
					// the current level, another change already happened and nothing is written.
					final NwLevel fetchedLevel = NwLevel.parse(doc.get("LogLevel", "Error"));
					if (fetchedLevel == currentLevel) {
						// Builds a capitalized name, so TRACE becomes Trace.
						final String newFixedLevel = newLevel.getName().substring(0, 1).toUpperCase() +
								newLevel.getName().substring(1).toLowerCase();
						final NwDbUpdateStatement uStatement = new NwDbUpdateStatementLowLevelBuilder(conn.getCtx(),
								TABLE_ENTRY, new Document("LogLevel", newFixedLevel))
								.setNwIdFilterCriteria(doc.getString("nwId")).setPatchMode(true)
								.setSkipNateProcessing(true).setSkipTenancy(true).build();
						uStatement.execute(conn);
						conn.commit();
						CacheManagement.comprehensiveCacheClear(NwSystemContext.getSysCtx(), "Cloud", null, null);
					} else {
						NwServerLogger.info(() -> "Log level has changed to: " + fetchedLevel);
					}
				}
			}
		} catch (NwException ex) {
			NwServerLogger.error("Log level checker error: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
		}
	}
}
