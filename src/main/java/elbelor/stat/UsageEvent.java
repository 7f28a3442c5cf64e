package elbelor.stat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable event data class for ELBELOR SDK.
 * This class represents a single usage event created through the builder pattern.
 * 
 */
public class UsageEvent {

	/** Logger */
	protected static Logger log = LoggerFactory.getLogger(UsageEvent.class);

	// Timestamp format for JSON serialization
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;	

	// Schema version for logging format
	private static final String DEFAULT_VERSION = "1.0";
    
	// Immutable fields
	private final String version;
	private final String clientVersion;
	private final String sessionId;
	private final String userId;
	private final String module;
	private final EventType eventType;
	private final String eventName;
	private final LocalDateTime timestamp;
	private final Map<String, Object> metadata;
	
	/**
	 * Event type enumeration with friendly names
	 */
	public enum EventType {

		// General UI/workflow
		LOGIN_SESSION("Login Session"),
		WORKLIST_SEARCH("Worklist Search"),
		DICOM_LOADING("DICOM Loading"),
		IMAGE_PROCESSING("Image Processing"),
		LAYOUT_VIEW("Layout View"),
		ANNOTATION("Annotation"),

		// Plugins
		BUS_PLUGIN("BUS Plugin"),
		MGAI_PLUGIN("MGAI Plugin"),

		// Ops/diagnostics
		PERFORMANCE("Performance"),
		ERROR("Error"),

		UI_INTERACTION("UI Interaction"),
		SCREEN_TRANSITION("Screen Transition"),
		DICOM_OPERATION("DICOM Operation"),	// 예) 태그 읽기, 픽셀 접근 등
		IMAGE_LOADING("Image Loading"),		
		DATA_LOADING("Data Loading"),	// WL 로딩, 워치리스트 검색, 스터디/시리즈/인스턴스 로딩 등
		REPORT_ACTION("Report Action"),
		ANNOTATION_ACTION("Annotation Action"),
		AI_DIAGNOSIS("AI Diagnosis"),

		// Plugin / Performance
		PLUGIN_LIFECYCLE("Plugin Lifecycle"),
		PLUGIN_COMMUNICATION("Plugin Communication"),
		PERFORMANCE_METRIC("Performance Metric"),

		WORKFLOW("Workflow"),
		ERROR_EVENT("Error Event"),
		NETWORK_RETRY("Network Retry"),
		LOGIN("Login"),
		SESSION("Session"),
		CONFIGURATION("Configuration"),

		// for any uncategorized data.
		OTHER("Other");
		
		private final String displayName;
		
		EventType(String displayName) {
			this.displayName = displayName;
		}
		
		@Override
		public String toString() {
			return displayName;
		}
	}
    
	/**
	 * Create UsageEvent from JSON object
	 * @param json JSON object containing event data
	 * @return UsageEvent instance or null if parsing fails
	 */
	public static UsageEvent fromJson(JsonObject json) {
		try {
			if (json == null) {
				return null;
			}
			
			// Extract required fields with defaults if missing
			String sessionId = json.has("sessionId") ? json.get("sessionId").getAsString() : "unknown";
			String userId = json.has("userId") ? json.get("userId").getAsString() : "unknown";

			String module = json.has("module") ? json.get("module").getAsString() : "mview";

			String eventTypeName = json.has("eventType") ? json.get("eventType").getAsString() : "OTHER";
			String eventName = json.has("eventName") ? json.get("eventName").getAsString() : "unknown";
			
			EventType eventType;
			try {
				// The JSON holds the constant name written by toJson, not the display name, so a
				// value such as "Login Session" or any unknown name falls back to OTHER instead of
				// failing the parse.
				eventType = EventType.valueOf(eventTypeName);
			} catch (Exception e) {
				eventType = EventType.OTHER;
			}
			
			// Create builder with required fields
			Builder builder = new Builder(sessionId, userId, module, eventType, eventName);
			
			// Extract optional fields
			if (json.has("version"))
				builder.version(json.get("version").getAsString());
			if (json.has("timestamp")) 
			{
				try 
				{
					// An unparsable timestamp is dropped silently, and build then stamps the event
					// with the current time.
					LocalDateTime ts = LocalDateTime.parse(json.get("timestamp").getAsString(), TIMESTAMP_FORMATTER);
					builder.timestamp(ts);
				} 
				catch (Exception ignore) {}
			}
			
			// Extract metadata
			if (json.has("metadata") && json.get("metadata").isJsonObject()) 
			{
				JsonObject metaJson = json.getAsJsonObject("metadata");
				for (String key : metaJson.keySet()) 
				{
					try
					{
						JsonElement element = metaJson.get(key);
						// Only primitives are kept; nested objects, arrays and JSON nulls are
						// skipped. A bad entry is skipped alone without discarding the rest of the
						// event.
						if (element.isJsonPrimitive()) 
						{
							JsonPrimitive prim = element.getAsJsonPrimitive();
							if (prim.isNumber()) {
								builder.addMetadata(key, prim.getAsNumber());
							} else if (prim.isBoolean()) {
								builder.addMetadata(key, prim.getAsBoolean());
							} else {
								builder.addMetadata(key, prim.getAsString());
							}
						}
					}
					catch (Exception e) {}
				}
			}
			
			return builder.build();
		} catch (Exception e) {
			log.warn("Failed to parse UsageEvent from JSON: {}", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Private constructor - use Builder instead
	 */
	private UsageEvent(Builder builder) {
		// A null version from the builder falls back to the schema default.
		this.version = builder.version != null ? builder.version : DEFAULT_VERSION;
		this.clientVersion = builder.clientVersion;
		this.sessionId = builder.sessionId;
		this.userId = builder.userId;
		this.module = builder.module;
		this.eventType = builder.eventType;
		this.eventName = builder.eventName;
		this.timestamp = builder.timestamp != null ? builder.timestamp : LocalDateTime.now();
		// The copy stops later builder calls from changing an event that is already built. The
		// values themselves are shared, not copied.
		this.metadata = new HashMap<>(builder.metadata);
	}
	
	/**
	 * Builder class for UsageEvent creation.
	 * Provides fluent API for building complex events.
	 */
	public static class Builder {
		// Required fields
		private final String sessionId;
		private final String userId;
		private final String module;
		private final EventType eventType;
		private final String eventName;
		
		// Optional fields
		private String version;
		private String clientVersion;
		private LocalDateTime timestamp;
		private final Map<String, Object> metadata = new HashMap<>();
		
		/**
		 * Builder constructor with required parameters.
		 * 
		 * @param module Module name (e.g., "WorkList", "DICOMViewer", "SEG_Plugin")
		 * @param eventType Event type
		 * @param eventName Event name or action description
		 */
		public Builder(String sessionId, String userId, String module, EventType eventType, String eventName) {
			this.sessionId = Objects.requireNonNull(sessionId, "sessionId must not be null");
			this.userId = Objects.requireNonNull(userId, "userId must not be null");
			this.module = Objects.requireNonNull(module, "module must not be null");
			this.eventType = Objects.requireNonNull(eventType, "eventType must not be null");
			this.eventName = Objects.requireNonNull(eventName, "eventName must not be null");
			try {
				// If Config fails, the event is still built, with "unknown" as the client version.
				this.clientVersion = Config.getInstance().getVersion();
			} catch (Exception e) {
				log.debug("Failed to get client version: {}", e.getMessage());
				this.clientVersion = "unknown";
			}
		}
		
		/**
		 * Set event version.
		 * 
		 * @param version Version string
		 * @return Builder instance
		 */
		public Builder version(String version) {
			this.version = version;
			return this;
		}
		
		/**
		 * Set client version.
		 * 
		 * @param clientVersion Client version string
		 * @return Builder instance
		 */
		public Builder clientVersion(String clientVersion) {
			this.clientVersion = clientVersion;
			return this;
		}
		
		/**
		 * Set custom timestamp.
		 * 
		 * @param timestamp Event timestamp
		 * @return Builder instance
		 */
		public Builder timestamp(LocalDateTime timestamp) {
			this.timestamp = timestamp;
			return this;
		}
		
		/**
		 * Add metadata to the event.
		 * 
		 * @param key Metadata key
		 * @param value Metadata value (ignored if key or value is null)
		 * @return Builder instance
		 */
		public Builder addMetadata(String key, Object value) {
			// Null keys and values are dropped here, unlike addPerformanceMetric and addErrorInfo,
			// which store whatever they are given. A repeated key replaces the earlier value.
			if (key != null && value != null) {
				metadata.put(key, value);
			}
			return this;
		}
		
		/**
		 * Add performance metric to metadata.
		 * 
		 * @param metricName Metric name
		 * @param durationMs Duration in milliseconds
		 * @return Builder instance
		 */
		public Builder addPerformanceMetric(String metricName, long durationMs) {
			// The long is boxed to a Long, so toJson writes it as a JSON number. A metric with the
			// same name as an existing key replaces that value.
			metadata.put(metricName, durationMs);
			return this;
		}
		
		/**
		 * Add error information to metadata.
		 * 
		 * @param errorMessage Error message
		 * @param errorType Error type
		 * @return Builder instance
		 */
		public Builder addErrorInfo(String errorMessage, String errorType) {
			// These fixed keys overwrite any earlier error info on the same builder.
			metadata.put("error_message", errorMessage);
			metadata.put("error_type", errorType);
			return this;
		}
		
		/**
		 * Build the UsageEvent instance.
		 * 
		 * @return New UsageEvent instance
		 */
		public UsageEvent build() {
			return new UsageEvent(this);
		}
	}
	
	// Getter methods (no setters for immutability)
	
	public String getVersion() {
		return version;
	}
	
	public String getClientVersion() {
		return clientVersion;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getModule() {
		return module;
	}
	
	public EventType getEventType() {
		return eventType;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public LocalDateTime getTimestamp() {
		return timestamp;
	}

	public Map<String, Object> getMetadata() {
		// Callers get a copy, so changes to the returned map never reach the event.
		return new HashMap<>(metadata);
	}
	
	/**
	 * Convert event to JSON object for logging.
	 * 
	 * @return JsonObject representation of the event
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		
		// Add event fields
		json.addProperty("version", version);
		json.addProperty("sessionId", sessionId);
		json.addProperty("userId", userId);
		json.addProperty("module", module);
		// name() is used rather than toString() so that fromJson can read the value back through
		// valueOf.
		json.addProperty("eventType", eventType.name());
		json.addProperty("eventName", eventName);
		// ISO_LOCAL_DATE_TIME writes no zone or offset, so the text is in the local time of
		// whoever built the event.
		json.addProperty("timestamp", timestamp.format(TIMESTAMP_FORMATTER));
		
		// Add metadata
		if (!metadata.isEmpty()) {
			JsonObject metaJson = new JsonObject();
			for (Map.Entry<String, Object> entry : metadata.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Number) {
					metaJson.addProperty(entry.getKey(), (Number) value);
				} else if (value instanceof Boolean) {
					metaJson.addProperty(entry.getKey(), (Boolean) value);
				} else if (value instanceof String) {
					metaJson.addProperty(entry.getKey(), (String) value);
				} else {
					// addErrorInfo may store null values
					metaJson.addProperty(entry.getKey(), value == null ? null : value.toString());
				}
			}
			json.add("metadata", metaJson);
		}
		
		return json;
	}
			 
	@Override
	public String toString() {
		// Fields appear in this order: timestamp, module, event type name, event name, session id.
		return String.format("UsageEvent[%s|%s|%s|%s|%s]", timestamp.format(TIMESTAMP_FORMATTER), module, eventType.name(), eventName, sessionId);
	}
}
