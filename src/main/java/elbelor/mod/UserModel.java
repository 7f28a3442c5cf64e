/*
 * UserModel holds one user's session, credentials, role, name, group, certificate DN map, password
 * expiration settings, a dirty flag and system messages grouped by key. The constructors either
 * copy another user or take the raw fields, and the one that takes a text role falls back to
 * reader when that role cannot be parsed. dns2str and str2dns turn the DN map into one delimited
 * string and back again. SystemMessage is a small holder whose setters normalise or ignore bad
 * input, so its getters never return null.
 */
package elbelor.mod;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserModel {
	/**
	 * isDefaultPassword compares the stored password to this constant by exact, case-sensitive
	 * equality.
	 */
	public static final String DEFAULT_PASSWORD = "DEFAULT_PASSWORD_PLACEHOLDER";
	protected static Logger log = LoggerFactory.getLogger(UserModel.class);
	
	private String sessionId, id, password;
	private Role role;
	private String name;
	private String group;
	/**
	 * The map starts empty, so setCertDNs and containsDN work on an instance built with no
	 * arguments. The field constructors replace it with the caller's map when one is given.
	 */
	private Map<String, String> mapDns = new HashMap<>();
	private int passwordExpiration=0;
	private boolean passwordExpired=false;
	
	private LocalDateTime expirationDate;
	
	/**
	 * Nothing in this class sets the flag on its own; it changes only through setDirty.
	 */
	private boolean dirty=false;

	public UserModel() { }
	/**
	 * The DN entries go into this object's own map through setCertDNs, so later edits to either
	 * user's map do not reach the other. The dirty flag is not copied and stays false.
	 */
	public UserModel(UserModel user) {
		this.sessionId=user.sessionId;
		this.id=user.id;
		this.password=user.password;
		this.name=user.name;
		this.group=user.group;
		this.role=user.role;
		this.setCertDNs(user.mapDns);
		this.passwordExpired=user.isPasswordExpired();
		this.passwordExpiration=user.getPasswordExpiration();
		this.expirationDate=user.expirationDate;
		// 시스템 메시지는 복사하지 않는다
	}
	
	public UserModel( String sessionId, String id, String password, String role,  String name, String group, Map<String, String> mapDns, int passwordExpiration ) {
		this.sessionId = sessionId;
		this.id = id;
		this.password = password;
		this.name = name;
		this.group = group;
		try {
			// The enum constants are lower case, so "ADMIN" becomes admin. A null role throws
			// inside the try and, like an unknown name, ends as reader.
			this.role = Role.valueOf(role.toLowerCase());
		}catch(Exception e) {
			log.warn("UserModel wrong role : {}. set role to 'READER'", role);
			this.role = Role.reader;
		}
		// This stores the caller's map itself (a new empty map for null), unlike setCertDNs, which
		// copies entries into the existing map.
		this.mapDns = mapDns != null ? mapDns : new HashMap<>();
		this.passwordExpiration = passwordExpiration;
	}
	
	/**
	 * The role is stored as given, with no check, so it may be null.
	 */
	public UserModel( String sessionId, String id, String password, Role role,  String name, String group, Map<String, String> mapDns, int passwordExpiration ) {
		this.sessionId = sessionId;
		this.id = id;
		this.password = password;
		this.name = name;
		this.group = group;
		this.role = role;
		this.mapDns = mapDns != null ? mapDns : new HashMap<>();
		this.passwordExpiration = passwordExpiration;
	}
	
	/**
	 * For {a=x, b=y} the result is "a[PAIRS]x[SEP]b[PAIRS]y", in the map's iteration order. An
	 * empty map gives "". The round trip works only when keys and values do not contain either
	 * marker.
	 */
	public static String dns2str(UserModel user) {
		StringJoiner sj = new StringJoiner("[SEP]");
		Map<String, String> dns = user.getCertDNs();
		for(Map.Entry<String, String> e : dns.entrySet()) {
			sj.add(String.format("%s[PAIRS]%s", e.getKey(), e.getValue()));
		}
		return sj.toString();
	}
	/**
	 * Null or blank input returns null rather than an empty map. A segment that does not split
	 * into exactly two parts is dropped, so "a[PAIRS]x[SEP]b[PAIRS]" gives {a=x}, because split
	 * removes the trailing empty value.
	 */
	public static HashMap<String, String> str2dns(String strDNs) {
		if( strDNs==null || strDNs.isBlank()) return null;
		HashMap<String, String> dns = new HashMap<>();
		String[] splitDNs = strDNs.split("\\[SEP\\]");
		for(String oneDNs : splitDNs) {
			String[] splitDN = oneDNs.split("\\[PAIRS\\]");
			if(splitDN.length==2) {
				dns.put(splitDN[0], splitDN[1]);
			}
		}
		return dns;
	}
		
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String s) {
		this.sessionId = s;
	}
	public String getId() {
		return id;
	}
	public void setId(String s) {
		this.id = s;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String s) {
		this.password = s;
	}
	public Role getRole() {
		return role;
	}
	/**
	 * The names are lower case to match the lowercased text in the String-role constructor.
	 */
	public enum Role {
		reader,	// 판독의
		doctor, // 진료의
		admin 	// 관리자
	}
	public void setRole(Role role) {
		this.role = role;
	}
	public String getName() {
		return name;
	}
	public void setName(String s) {
		this.name = s;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String s) {
		this.group = s;
	}
	
	///////////////////////////////////////////////////////////////////////
		
	public Map<String, String> getCertDNs() {
		// This is the live map, so a caller's changes alter this user's DNs directly.
		return mapDns;
	}
	// copy map to mapDns
	public void setCertDNs( Map<String, String> dns ) {
		// Clearing first means the map holds exactly the given entries afterwards, and a null
		// argument leaves it empty.
		mapDns.clear();
		if(dns!=null) mapDns.putAll(dns);
	}
	
	///////////////////////////////////////////////////////////////////////
	public boolean isPasswordExpired() {
		return passwordExpired;
	}
	
	public boolean isDefaultPassword() {
		// A null or blank password never counts as the default one.
		if(password==null || password.isBlank()) return false;
		return password.equals(DEFAULT_PASSWORD);
	}
	public void setPasswordExpired( boolean b ) {
		this.passwordExpired=b;
	}
	public int getPasswordExpiration() {
		return passwordExpiration;
	}
	public void setPasswordExpiration(int day) {
		this.passwordExpiration=day;
	}
	public LocalDateTime getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(LocalDateTime expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	///////////////////////////////////////////////////////////////////////
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty=dirty;
	}
	
	public boolean containsDN(String dn) {
		if(mapDns==null) return false;
		
		return mapDns.containsKey(dn);
	}
	
	// 키별 시스템 메시지 목록 (같은 키로 추가하면 누적)
	private final HashMap<String, ArrayList<SystemMessage>> systemMessages = new HashMap<>();
	
	public void addSystemMessage(String key, SystemMessage msg) {
		// The first add for a key creates that key's list, and later adds append to it.
		systemMessages.computeIfAbsent(key, k -> new ArrayList<>()).add(msg);
	}
	
	/**
	 * An unknown key gives null, not an empty list. The list returned is the stored one, so
	 * changes to it change this user's messages.
	 */
	public ArrayList<SystemMessage> getSystemMessages(String key) {
		if(systemMessages.containsKey(key)) {
			return systemMessages.get(key);
		}
		return null;
	}
	
	public void clearSystemMessages(String key) {
		systemMessages.remove(key);
	}

	@Override
	public String toString() {
		// The password is always masked. The expiration date, expired flag, dirty flag and
		// messages are not included.
		StringJoiner sj = new StringJoiner(",");
		sj.add(String.format("id=%s", this.id));
		sj.add(String.format("pw=%s", "****"));
		sj.add(String.format("name=%s", this.name));
		sj.add(String.format("group=%s", this.group));
		sj.add(String.format("role=%s", this.role));
		sj.add(String.format("sessionId=%s", this.sessionId));
		sj.add(String.format("dns=%s", mapDns.toString()));
		sj.add(String.format("pwExpiration=%d", passwordExpiration));
		return sj.toString();
	}
		
	/**
	 * 시스템 메시지(DTO)
	 * <p>
	 * 카테고리(GENERAL/URGENT/COMPLIANCE)와 표시 모드(ONCE/EVERY_LOGIN)를 가진다.
	 */
	public static class SystemMessage {
		public static final String CATEGORY_GENERAL = "GENERAL";
		public static final String CATEGORY_URGENT = "URGENT";
		public static final String CATEGORY_COMPLIANCE = "COMPLIANCE";
		public static final String SHOW_ONCE = "ONCE";
		public static final String SHOW_EVERY_LOGIN = "EVERY_LOGIN";
		
		/**
		 * A new message starts as GENERAL with ONCE display, empty texts and version 1.
		 */
		private long id = 0L;
		private String category = CATEGORY_GENERAL;
		private String showMode = SHOW_ONCE;
		private String title = "";
		private String summary = "";
		private String detail = "";
		private String publishedAt = "";
		private int version = 1;

		// 메시지 ID
		public long getId() { return id; }
		public void setId(long id) { this.id = id; }

		public String getCategory() { return category; }
		/**
		 * Null or blank values are ignored, and others are trimmed and uppercased with
		 * Locale.ROOT, so " urgent " becomes "URGENT".
		 */
		public void setCategory(String category) {
			if(category == null || category.isBlank()) return;
			this.category = category.trim().toUpperCase(Locale.ROOT);
		}

		public String getShowMode() { return showMode; }
		public void setShowMode(String showMode) {
			if(showMode == null || showMode.isBlank()) return;
			this.showMode = showMode.trim().toUpperCase(Locale.ROOT);
		}

		public String getTitle() { return title; }
		public void setTitle(String title) {
			// A null argument is ignored, so this field keeps a non-null value.
			if(title != null) this.title = title;
		}
		
		public String getSummary() { return summary; }
		public void setSummary(String summary) {
			if(summary != null) this.summary = summary;
		}
		
		public String getDetail() { return detail; }
		public void setDetail(String detail) {
			if(detail != null) this.detail = detail;
		}
		
		public String getPublishedAt() { return publishedAt; }
		public void setPublishedAt(String publishedAt) {
			if(publishedAt != null) this.publishedAt = publishedAt;
		}
		
		public int getVersion() { return version; }
		public void setVersion(int version) { this.version = version; }
		
		// 요약 문구 존재 여부 기반 기본 유효성 확인
		public boolean isValid() {
			// A summary made only of whitespace also counts as invalid.
			return summary != null && !summary.isBlank();
		}
		
		// 카테고리 판정 (대소문자 무시)
		public boolean isCompliance() {
			return CATEGORY_COMPLIANCE.equalsIgnoreCase(category);
		}
		
		public boolean isUrgent() {
			return CATEGORY_URGENT.equalsIgnoreCase(category);
		}
		
		public boolean isBlocking() {
			// Only URGENT and COMPLIANCE block. GENERAL and any other category do not.
			return isUrgent() || isCompliance();
		}
		
		// 표시 모드 판정: ONCE 여부
		public boolean isShowOnce() {
			// EVERY_LOGIN and any unrecognised mode both give false.
			return SHOW_ONCE.equalsIgnoreCase(showMode);
		}
	}
}
