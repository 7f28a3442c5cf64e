/*
 * Turns application actions into usage events and hands them to the single shared
 * UsageStatisticsCollector instance. Each track method fills a UsageEvent.Builder with the user's
 * session id and id, a module name, an event type and an event name. It then adds metadata,
 * performance metrics or error info, builds the event and passes it to recordEvent. The lifecycle
 * and stats calls forward straight to that same collector, so all state lives there and this class
 * holds only a logger and constants. Every method taking a UserModel returns without recording
 * when it is null, while the pre-login methods build a session id from the clock instead.
 */
package elbelor.stat;

import java.util.Map;

import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageStatistics
{
	/**
	 * Used only by trackUIInteraction, which logs a warning when the user is missing; every other
	 * method drops a null user without logging.
	 */
	protected static Logger log = LoggerFactory.getLogger(UsageStatistics.class);
	
	/**
	 * Module names for callers to pass as the module argument; within this class only MODULE_MVIEW
	 * is used, by the login and session methods, which ignore any caller module.
	 */
	public static final String MODULE_MVIEW = "mview";
	public static final String MODULE_PLUGIN_BUS = "plugin_mvwbus";
	public static final String MODULE_PLUGIN_MGAI = "plugin_mvwmgai";
	public static final String MODULE_PLUGIN_ABUS = "plugin_mvwabus3d";
	public static final String MODULE_PLUGIN_SUBMIT = "plugin_mvwsubmit";
	
	/**
	 * All four lifecycle methods fetch the collector through getInstance on each call, so they act
	 * on the same object that the track methods record into.
	 */
	public static void start()
	{
		UsageStatisticsCollector collector = UsageStatisticsCollector.getInstance();
		collector.start();
	}
	
	public static void shutdown()
	{
		UsageStatisticsCollector.getInstance().shutdown();
	}
	
	public static void setEnabled(boolean enabled)
	{
		UsageStatisticsCollector.getInstance().setEnabled(enabled);
	}
	
	public static boolean isEnabled()
	{
		return UsageStatisticsCollector.getInstance().isEnabled();
	}
	
	public static void trackUIInteraction(UserModel user, String module, String eventName, 
			Map<String, Object> metadata)
	{
		// This overload is the only one that reports a missing user in the log; the rest return
		// silently.
		if (user == null)
		{
			log.warn("[Stat] trackUIInteraction: 사용자 정보 없음");
			return;
		}
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.UI_INTERACTION,
				eventName
		);
		
		// Caller entries are copied one by one in the map's iteration order; a null map yields an
		// event with only the constructor fields.
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Same as the four-argument form with no extra metadata.
	 */
	public static void trackUIInteraction(UserModel user, String module, String eventName)
	{
		trackUIInteraction(user, module, eventName, null);
	}
	
	/**
	 * The event name is always "screen_transition", so the two screens are kept only as the "from"
	 * and "to" metadata values.
	 */
	public static void trackScreenTransition(UserModel user, String module, String fromScreen, String toScreen)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.SCREEN_TRANSITION,
				"screen_transition"
		)
		.addMetadata("from", fromScreen)
		.addMetadata("to", toScreen)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackDicomOperation(UserModel user, String module, String operation, 
			boolean success, Map<String, Object> metadata)
	{
		if (user == null)
			return;
		
		// The success flag is added before the caller's entries, so it is present even when
		// metadata is null.
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.DICOM_OPERATION,
				operation
		)
		.addMetadata("success", success);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackDICOMOperation(UserModel user, String module, String operation, 
			Map<String, Object> metadata)
	{
		// The flag comes from the map's "success" entry when that key exists, and defaults to true
		// when the map is null or lacks the key. For example, {"success": false} records false,
		// and an empty map records true. The value must be a Boolean, because it is cast and
		// unboxed. The whole map, including that entry, is then passed on as metadata as well.
		boolean success = metadata != null && metadata.containsKey("success") ? 
				(Boolean) metadata.get("success") : true;
		trackDicomOperation(user, module, operation, success, metadata);
	}
	
	/**
	 * The duration is stored as a performance metric, not as metadata, under the key
	 * "duration_ms".
	 */
	public static void trackAIDiagnosis(UserModel user, String module, String aiType, 
			boolean success, long durationMs)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.AI_DIAGNOSIS,
				aiType
		)
		.addMetadata("success", success)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackAIDiagnosis(UserModel user, String module, String eventName, Map<String, Object> metadata)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.AI_DIAGNOSIS,
				eventName
		);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				// A "duration_ms" entry holding any Number becomes a performance metric truncated
				// to long, so 1500 stays 1500 and 12.7 becomes 12. A "duration_ms" entry holding a
				// non-Number, and every other key, goes to metadata unchanged.
				if ("duration_ms".equals(entry.getKey()) && entry.getValue() instanceof Number)
				{
					builder.addPerformanceMetric(entry.getKey(), ((Number) entry.getValue()).longValue());
				}
				else
				{
					builder.addMetadata(entry.getKey(), entry.getValue());
				}
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Records only the timing; use the five-argument overload below to attach extra metadata to
	 * the same event.
	 */
	public static void trackPerformance(UserModel user, String module, String metricName, 
			long durationMs)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.PERFORMANCE_METRIC,
				metricName
		)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackPerformance(UserModel user, String module, String metricName, 
			long durationMs, Map<String, Object> metadata)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.PERFORMANCE_METRIC,
				metricName
		)
		.addPerformanceMetric("duration_ms", durationMs);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * The lifecycle word is prefixed to form the event name, so "loaded" is recorded as
	 * "plugin_loaded".
	 */
	public static void trackPluginLifecycle(UserModel user, String module, String lifecycle)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.PLUGIN_LIFECYCLE,
				"plugin_" + lifecycle
		)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Unlike the three-argument overload, eventName is used as given, with no "plugin_" prefix
	 * added.
	 */
	public static void trackPluginLifecycle(UserModel user, String module, String eventName, Map<String, Object> metadata)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.PLUGIN_LIFECYCLE,
				eventName
		);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * The action is prefixed with "report_", so "print" becomes "report_print", and the report
	 * type is kept as metadata.
	 */
	public static void trackReportAction(UserModel user, String module, String action, String reportType)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.REPORT_ACTION,
				"report_" + action
		)
		.addMetadata("report_type", reportType)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Follows the same pattern with an "annotation_" prefix, so "delete" becomes
	 * "annotation_delete".
	 */
	public static void trackAnnotationAction(UserModel user, String module, String action, String annotationType)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.ANNOTATION_ACTION,
				"annotation_" + action
		)
		.addMetadata("annotation_type", annotationType)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackError(UserModel user, String module, String errorType, String errorMessage)
	{
		if (user == null)
			return;
		
		// The event name is always "error", so errorType is what tells errors apart. Note that
		// addErrorInfo takes the message first and the type second.
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.ERROR_EVENT,
				"error"
		)
		.addErrorInfo(errorMessage, errorType)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackConfigurationChange(UserModel user, String module, String configKey, 
			String newValue)
	{
		if (user == null)
			return;
		
		// The key and the new value are kept as metadata; the previous value is not recorded.
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.CONFIGURATION,
				"config_change"
		)
		.addMetadata("config_key", configKey)
		.addMetadata("new_value", newValue)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * The caller picks the event type. Here entries are copied verbatim, so a "duration_ms" entry
	 * stays plain metadata rather than becoming a performance metric.
	 */
	public static void trackCustomEvent(UserModel user, String module, UsageEvent.EventType eventType,
			String eventName, Map<String, Object> metadata)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				eventType,
				eventName
		);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Returns whatever the collector reports; this class keeps no counters of its own.
	 */
	public static UsageStatisticsCollector.CollectorStats getStats()
	{
		return UsageStatisticsCollector.getInstance().getStats();
	}
	
	// Login/Session 관련 메서드들
	public static void trackLoginAttempt(String username, Map<String, Object> metadata)
	{
		// There is no user session before login, so the id is "pre-login-" plus the current epoch
		// milliseconds, for example "pre-login-1700000000000". Two attempts in the same
		// millisecond share an id. A null username is recorded as "unknown".
		String sessionId = "pre-login-" + System.currentTimeMillis();
		UsageEvent.Builder builder = new UsageEvent.Builder(
				sessionId,
				username != null ? username : "unknown",
				MODULE_MVIEW,
				UsageEvent.EventType.LOGIN_SESSION,
				"login_attempt"
		);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * The login duration is added as a performance metric before the caller's entries, which are
	 * copied verbatim without duration routing.
	 */
	public static void trackLoginSuccess(UserModel user, long durationMs, Map<String, Object> metadata)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				MODULE_MVIEW,
				UsageEvent.EventType.LOGIN_SESSION,
				"login_success"
		)
		.addPerformanceMetric("duration_ms", durationMs);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * No null check is needed here, because it takes a plain username and falls back to "unknown".
	 * The error is attached the same way as in trackError.
	 */
	public static void trackLoginFailure(String username, String errorType, String errorMessage)
	{
		// Pre-login: timestamp-based session ID + username as userId
		String sessionId = "pre-login-" + System.currentTimeMillis();
		UsageEvent event = new UsageEvent.Builder(
				sessionId,
				username != null ? username : "unknown",
				MODULE_MVIEW,
				UsageEvent.EventType.LOGIN_SESSION,
				"login_failed"
		)
		.addErrorInfo(errorMessage, errorType)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Session start and end are always filed under MODULE_MVIEW with type LOGIN_SESSION, so they
	 * pair with the login events by session id.
	 */
	public static void startSession(UserModel user)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				MODULE_MVIEW,
				UsageEvent.EventType.LOGIN_SESSION,
				"session_started"
		)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void endSession(UserModel user, Map<String, Object> sessionSummary)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				MODULE_MVIEW,
				UsageEvent.EventType.LOGIN_SESSION,
				"session_ended"
		);
		
		if (sessionSummary != null)
		{
			for (Map.Entry<String, Object> entry : sessionSummary.entrySet())
			{
				// This uses the same routing as trackAIDiagnosis: a numeric "duration_ms" in the
				// summary becomes a long performance metric, and everything else becomes metadata.
				if ("duration_ms".equals(entry.getKey()) && entry.getValue() instanceof Number)
				{
					builder.addPerformanceMetric(entry.getKey(), ((Number) entry.getValue()).longValue());
				}
				else
				{
					builder.addMetadata(entry.getKey(), entry.getValue());
				}
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	// Worklist 관련 추가 메서드들
	public static void trackWorklistSearch(UserModel user, String module, Map<String, Object> searchParams)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.WORKLIST_SEARCH,
				"worklist_search"
		);
		
		if (searchParams != null)
		{
			for (Map.Entry<String, Object> entry : searchParams.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackWorklistSearch(UserModel user, String module, String source, int resultCount, boolean success)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.WORKLIST_SEARCH,
				"worklist_search"
		)
		.addMetadata("source", source)
		.addMetadata("result_count", resultCount)
		.addMetadata("success", success)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Recorded as UI_INTERACTION rather than WORKLIST_SEARCH. The source is folded into the event
	 * name and also kept as metadata, so "pacs" gives "ocr_search_pacs".
	 */
	public static void trackOcrSearch(UserModel user, String module, String source, int resultCount, long durationMs, boolean success)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.UI_INTERACTION,
				"ocr_search_" + source
		)
		.addMetadata("source", source)
		.addMetadata("result_count", resultCount)
		.addMetadata("success", success)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * History searches share the WORKLIST_SEARCH type and are told apart only by the name
	 * "history_search".
	 */
	public static void trackHistorySearch(UserModel user, String module, String source, int resultCount, long durationMs)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.WORKLIST_SEARCH,
				"history_search"
		)
		.addMetadata("source", source)
		.addMetadata("result_count", resultCount)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackHistorySelected(UserModel user, String module, Map<String, Object> metadata)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.UI_INTERACTION,
				"history_selected"
		);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Uses the same "duration_ms" routing as endSession, so a numeric load time becomes a
	 * performance metric.
	 */
	public static void trackPatientLoaded(UserModel user, String module, Map<String, Object> loadingParams)
	{
		if (user == null)
			return;
		
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.DICOM_LOADING,
				"patient_loaded"
		);
		
		if (loadingParams != null)
		{
			for (Map.Entry<String, Object> entry : loadingParams.entrySet())
			{
				if ("duration_ms".equals(entry.getKey()) && entry.getValue() instanceof Number)
				{
					builder.addPerformanceMetric(entry.getKey(), ((Number) entry.getValue()).longValue());
				}
				else
				{
					builder.addMetadata(entry.getKey(), entry.getValue());
				}
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * This fixed-field overload records the same event name, "patient_loaded", with the duration
	 * always stored as a metric.
	 */
	public static void trackPatientLoaded(UserModel user, String module, String source, boolean success, long durationMs, int seriesCount)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.DICOM_LOADING,
				"patient_loaded"
		)
		.addMetadata("source", source)
		.addMetadata("success", success)
		.addMetadata("series_count", seriesCount)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * trackSmbDownload, trackSshDownload and trackQrPull build identical events under
	 * DICOM_LOADING, differing only in the event name. totalBytes is stored as metadata, not as a
	 * performance metric.
	 */
	public static void trackSmbDownload(UserModel user, String module, int fileCount, long totalBytes, long durationMs, boolean success)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.DICOM_LOADING,
				"smb_download"
		)
		.addMetadata("file_count", fileCount)
		.addMetadata("total_bytes", totalBytes)
		.addMetadata("success", success)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackSshDownload(UserModel user, String module, int fileCount, long totalBytes, long durationMs, boolean success)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.DICOM_LOADING,
				"ssh_download"
		)
		.addMetadata("file_count", fileCount)
		.addMetadata("total_bytes", totalBytes)
		.addMetadata("success", success)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackQrPull(UserModel user, String module, int fileCount, long totalBytes, long durationMs, boolean success)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.DICOM_LOADING,
				"qr_pull"
		)
		.addMetadata("file_count", fileCount)
		.addMetadata("total_bytes", totalBytes)
		.addMetadata("success", success)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	// UI Button 관련 메서드들
	public static void trackLayoutButton(UserModel user, String module, String layoutType)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.UI_INTERACTION,
				"layout_button_" + layoutType
		)
		.addMetadata("layout_type", layoutType)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackAnnotationTool(UserModel user, String module, String toolType, Map<String, Object> metadata)
	{
		if (user == null)
			return;
		
		// The tool type is added before the caller's entries, so it is present even when metadata
		// is null.
		UsageEvent.Builder builder = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.UI_INTERACTION,
				"annotation_tool_" + toolType
		)
		.addMetadata("tool_type", toolType);
		
		if (metadata != null)
		{
			for (Map.Entry<String, Object> entry : metadata.entrySet())
			{
				builder.addMetadata(entry.getKey(), entry.getValue());
			}
		}
		
		UsageEvent event = builder.build();
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackMeasureTool(UserModel user, String module, String toolType)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.UI_INTERACTION,
				"measure_tool_" + toolType
		)
		.addMetadata("tool_type", toolType)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackCompareModeToggle(UserModel user, String module, boolean enabled)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.UI_INTERACTION,
				"compare_mode_toggle"
		)
		.addMetadata("enabled", enabled)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	// Workflow 관련 메서드들
	public static void startWorkflow(UserModel user, String module, String workflowType, String workflowId)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.WORKFLOW,
				"workflow_started"
		)
		.addMetadata("workflow_type", workflowType)
		.addMetadata("workflow_id", workflowId)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void recordWorkflowStep(UserModel user, String module, String workflowId, String stepName, long durationMs)
	{
		if (user == null)
			return;
		
		// Each step carries its own duration under "duration_ms", while completeWorkflow stores
		// the overall total under the same key.
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.WORKFLOW,
				"workflow_step_recorded"
		)
		.addMetadata("workflow_id", workflowId)
		.addMetadata("step_name", stepName)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void completeWorkflow(UserModel user, String module, String workflowId, long totalDurationMs)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.WORKFLOW,
				"workflow_completed"
		)
		.addMetadata("workflow_id", workflowId)
		.addPerformanceMetric("duration_ms", totalDurationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	// Retry Strategy 관련 메서드들
	public static void trackRetryAttempt(UserModel user, String module, String operationName, int attemptCount, int maxAttempts)
	{
		if (user == null)
			return;
		
		// attempt_count and max_attempts are stored as plain metadata, so a third try of five is
		// recorded as 3 and 5.
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.NETWORK_RETRY,
				"retry_attempted"
		)
		.addMetadata("operation_name", operationName)
		.addMetadata("attempt_count", attemptCount)
		.addMetadata("max_attempts", maxAttempts)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackRetrySuccess(UserModel user, String module, String operationName, int attemptCount, long totalDurationMs)
	{
		if (user == null)
			return;
		
		// The duration key here is "total_duration_ms", not the "duration_ms" used by the other
		// methods.
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.NETWORK_RETRY,
				"retry_success"
		)
		.addMetadata("operation_name", operationName)
		.addMetadata("attempt_count", attemptCount)
		.addPerformanceMetric("total_duration_ms", totalDurationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	public static void trackRetryFailure(UserModel user, String module, String operationName, int attemptCount, String errorMessage)
	{
		if (user == null)
			return;
		
		// The error type is always "network_retry_exhausted", and only the caller's message
		// varies.
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.NETWORK_RETRY,
				"retry_failed"
		)
		.addMetadata("operation_name", operationName)
		.addMetadata("attempt_count", attemptCount)
		.addErrorInfo(errorMessage, "network_retry_exhausted")
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	// 이미지 처리 관련 메서드들
	public static void trackOcrProcessing(UserModel user, String module, int imageCount, int detectedRegions, long durationMs, boolean success)
	{
		if (user == null)
			return;
		
		// The counts and success flag go to metadata, while the elapsed time is the only
		// performance metric.
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.IMAGE_PROCESSING,
				"ocr_processing"
		)
		.addMetadata("image_count", imageCount)
		.addMetadata("detected_regions", detectedRegions)
		.addMetadata("success", success)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
	
	/**
	 * Records the same AI_DIAGNOSIS type as trackAIDiagnosis, with image_count added and the
	 * success flag placed as metadata.
	 */
	public static void trackAiDiagnosis(UserModel user, String module, String aiType, int imageCount, long durationMs, boolean success)
	{
		if (user == null)
			return;
		
		UsageEvent event = new UsageEvent.Builder(
				user.getSessionId(),
				user.getId(),
				module,
				UsageEvent.EventType.AI_DIAGNOSIS,
				aiType
		)
		.addMetadata("image_count", imageCount)
		.addMetadata("success", success)
		.addPerformanceMetric("duration_ms", durationMs)
		.build();
		
		UsageStatisticsCollector.getInstance().recordEvent(event);
	}
}
