package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.etc.Pair;
import elbelor.net.APIResult;
import elbelor.net.HttpPostMessenger;
import elbelor.net.NetUtil;
import elbelor.util.system.HardwareUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseModel {
	protected static Logger log = LoggerFactory.getLogger(DatabaseModel.class);
	
	//connection
	final int LOGIN_TIMEOUT_SECONDS=7; // 접속 시도 타임아웃(초)
	protected static final int QUERY_TIMEOUT_SECONDS = 7;  // PreparedStatement/Statement 쿼리 타임아웃
	static final int KOREAN_NAME_BATCH_SIZE = 200;         // 한글명 DB write-back 배치 크기
	/**
	 * JDBC socketTimeout(네트워크 read 타임아웃, 초) 설정 키.
	 * - 설정 파일: mView/iviewserver/db/socketTimeout = 초 단위(0 이하 = 비활성, 미설정 = 15초)
	 * - 연결 문자열은 연결 시점에만 적용되므로, 값을 바꿨으면 재연결해야 반영됨.
	 */
	static final String CFG_SOCKET_TIMEOUT = "mView/iviewserver/db/socketTimeout";
	/** socketTimeout 하한(초). 쿼리 타임아웃(7초)보다 작으면 강제 상향. */
	static final int MIN_SOCKET_TIMEOUT_SECONDS = QUERY_TIMEOUT_SECONDS + 1;
	/** 하한 미만 경고를 JVM 생애당 1회만 기록 (실효값은 매 연결마다 조용히 적용) */
	private static final AtomicBoolean WARNED_SOCKET_TIMEOUT_RAISED = new AtomicBoolean();
	/** 작은 socketTimeout 오설정 원인 안내를 JVM 생애당 1회만 기록 */
	private static final AtomicBoolean WARNED_SOCKET_TIMEOUT_SMALL = new AtomicBoolean();
	/** JDBC 드라이버 버전 정보는 JVM 생애당 1회만 기록 (진단용) */
	private static final AtomicBoolean LOGGED_DRIVER_VERSION = new AtomicBoolean();
	
	/**
	 * 로그에 찍히는 JSON에서 비밀번호류 필드 마스킹.
	 * 중첩은 처리하지 않음 — 최상위 필드만.
	 */
	protected static final String[] SENSITIVE_FIELDS = {"password", "ssh_password", "pw", "secret", "token", "key"};
	protected static String maskSensitiveJson(JsonObject json) {
		if (json == null) return "null";
		JsonObject masked = json.deepCopy();
		for (String field : SENSITIVE_FIELDS) {
			if (masked.has(field)) {
				masked.addProperty(field, "****");
			}
		}
		return masked.toString();
	}

	//Using information
	protected String databaseName;
	protected String connectionString;
	protected String username;
	protected String password;
	
	protected HttpPostMessenger loginCon=null;
	
	protected Connection conn;
	
	public DatabaseModel() {
	}
	
	public DatabaseModel(String databaseName, String connectionString, String username, String password) {
		this.databaseName=databaseName;
		this.connectionString=connectionString;
		this.username=username;
		this.password=password;
	}
	
	/**
	 * 동적 검색 조건 안전 빌더
	 *
	 * - SQL Injection 방지: 모든 값은 PreparedStatement 파라미터 바인딩
	 * - 컬럼명은 내부 하드코딩 값만 허용
	 *
	 * 사용 예:
	 *   DynamicWhereBuilder builder = new DynamicWhereBuilder("WHERE 1=1");
	 *   builder.addLike("patient_name", name, nlike)
	 *          .addEquals("SUBSTRING(patient_birth, 1, 4)", birth)
	 *          .addDateCompare("a.study_datetime", date_from, ">=")
	 *          .addGreaterOrEqual("b.age", agemin);
	 *   String whereClause = builder.build();
	 *   // ... SQL 조립 ...
	 *   int paramIdx = builder.bindParameters(ps, 1);
	 *   // ... 추가 파라미터 바인딩 ...
	 *   rs = ps.executeQuery();
	 */
	protected static class DynamicWhereBuilder {
		private final StringBuilder clause;
		private final List<Object> params = new ArrayList<>();

		public DynamicWhereBuilder(String initialCondition) {
			this.clause = new StringBuilder(initialCondition);
		}

		/**
		 * LIKE 조건 추가
		 * @param column MSSQL 컬럼명 (테이블 접두사 포함, 예: "a.patient_name")
		 * @param value 검색값 (null/공백 시 조건 무시)
		 * @param partial true면 %value%, false면 value 그대로 바인딩
		 */
		public DynamicWhereBuilder addLike(String column, String value, boolean partial) {
			if (value != null && !value.isBlank()) {
				// 주의: column은 반드시 내부 하드코딩 컬럼명만 전달 (사용자 입력 금지)
				clause.append(" AND ").append(column).append(" LIKE ?");
				params.add(partial ? "%" + value + "%" : value);
			}
			return this;
		}

		/**
		 * addLike와 동일한 LIKE 조건 (nlike용 별칭)
		 */
		public DynamicWhereBuilder addNLike(String column, String value, boolean partial) {
			return addLike(column, value, partial);
		}

		/**
		 * = 조건 추가 (컬럼 값과 정확히 일치)
		 */
		public DynamicWhereBuilder addEquals(String column, String value) {
			if (value != null && !value.isBlank()) {
				clause.append(" AND ").append(column).append(" = ?");
				params.add(value);
			}
			return this;
		}

		/**
		 * SUBSTRING 조건 추가 (컬럼 앞 1글자 비교)
		 */
		public DynamicWhereBuilder addSubstringEquals(String column, String value) {
			if (value != null && !value.isBlank()) {
				clause.append(" AND SUBSTRING(").append(column).append(", 1, 1) = ?");
				params.add(value);
			}
			return this;
		}

		/**
		 * >= 조건 추가
		 */
		public DynamicWhereBuilder addGreaterOrEqual(String column, String value) {
			if (value != null && !value.isBlank()) {
				clause.append(" AND ").append(column).append(" >= ?");
				params.add(value);
			}
			return this;
		}

		/**
		 * <= 조건 추가
		 */
		public DynamicWhereBuilder addLessOrEqual(String column, String value) {
			if (value != null && !value.isBlank()) {
				clause.append(" AND ").append(column).append(" <= ?");
				params.add(value);
			}
			return this;
		}

		/**
		 * 날짜 비교 조건 (operator 지정)
		 * CONVERT(nvarchar(10), column, 112) 형태로 날짜 부분만 비교
		 */
		public DynamicWhereBuilder addDateCompare(String column, String value, String operator) {
			if (value != null && !value.isBlank()) {
				clause.append(" AND CONVERT(nvarchar(10), ").append(column)
					  .append(", 112) ").append(operator).append(" ?");
				params.add(value);
			}
			return this;
		}

		/**
		 * '|' 구분 다중 값 LIKE 조건
		 * 예: "CT|MR" → (modality LIKE '%CT%' OR modality LIKE '%MR%')
		 */
		public DynamicWhereBuilder addMultiLike(String column, String value) {
			if (value != null && !value.isBlank()) {
				if (value.contains("|")) {
					String[] parts = value.split("\\|");
					List<String> validParts = new ArrayList<>();
					for (String part : parts) {
						if (!part.isBlank()) validParts.add(part);
					}
					if (validParts.isEmpty()) return this;
					// 단일 괄호로 감싸기
					clause.append(" AND (");
					for (int i = 0; i < validParts.size(); i++) {
						if (i > 0) clause.append(" OR ");
						clause.append(column).append(" LIKE ?");
						params.add("%" + validParts.get(i) + "%");
					}
					clause.append(")");
				} else {
					clause.append(" AND ").append(column).append(" LIKE ?");
					params.add("%" + value + "%");
				}
			}
			return this;
		}

		/**
		 * 여러 컬럼에 대한 OR 그룹 LIKE 조건 추가
		 * 예: (column1 LIKE '%value%' OR column2 LIKE '%value%')
		 */
		public DynamicWhereBuilder addOrLike(String value, String... columns) {
			if (value != null && !value.isBlank() && columns != null && columns.length > 0) {
				clause.append(" AND (");
				for (int i = 0; i < columns.length; i++) {
					if (i > 0) clause.append(" OR ");
					clause.append(columns[i]).append(" LIKE ?");
					params.add("%" + value + "%");
				}
				clause.append(")");
			}
			return this;
		}

		/**
		 * 원시 SQL 조각 추가 (파라미터 없는 고정 조건, 예: study_type < 10)
		 */
		public DynamicWhereBuilder addRaw(String sqlFragment) {
			clause.append(sqlFragment);
			return this;
		}

		/**
		 * 원시 SQL 조각 + 파라미터 추가
		 */
		public DynamicWhereBuilder addRaw(String sqlFragment, Object param) {
			clause.append(sqlFragment);
			params.add(param);
			return this;
		}

		/**
		 * WHERE 절 문자열 빌드
		 */
		public String build() {
			return clause.toString();
		}

		/**
		 * 현재 파라미터 수 반환 (SQL 조립 후 추가 파라미터 바인딩 시 오프셋 참고용)
		 */
		public int getParamCount() {
			return params.size();
		}

		/**
		 * PreparedStatement에 파라미터 자동 바인딩
		 * @param ps PreparedStatement
		 * @param startIndex 바인딩 시작 인덱스 (1부터)
		 * @return 마지막 바인딩 후 다음 인덱스
		 */
		public int bindParameters(PreparedStatement ps, int startIndex) throws SQLException {
			int index = startIndex;
			for (Object param : params) {
				if (param instanceof String) {
					ps.setString(index, (String) param);
				} else if (param instanceof Integer) {
					ps.setInt(index, (Integer) param);
				} else if (param instanceof Long) {
					ps.setLong(index, (Long) param);
				} else if (param == null) {
					ps.setNull(index, Types.VARCHAR);
				} else {
					ps.setObject(index, param);
				}
				index++;
			}
			return index;
		}

		/**
		 * 파라미터 리스트 반환 (읽기 전용)
		 */
		public List<Object> getParams() {
			return Collections.unmodifiableList(params);
		}

		@Override
		public String toString() {
			return "WHERE: " + clause + " | Params: " + params.size() + "개";
		}
	}

	/**
	 * 한글 문자열 인코딩 안전 디코딩 (DB에서 읽은 한글 데이터 복구)
	 * - ASCII/완성형 한글만 있는 문자열은 인코딩 처리 건너뜀
	 * - EUC-KR/MS949 인코딩으로 한글 데이터를 안전하게 디코딩
	 */
	protected static String decodeKoreanString(String value) {
		if (value == null || value.isEmpty()) return value;

		try {
			// ISO-8859-1 범위(U+00FF)를 넘는 문자가 있으면 원본 유지, 범위 내 비ASCII 문자가 있는지 확인
			boolean hasHighChars = false;
			for (char c : value.toCharArray()) {
				if (c > 0xFF) return value;
				if (c > 127) hasHighChars = true;
			}

			if (!hasHighChars) return value;

			// ISO-8859-1로 전환 후 EUC-KR로 올바르게 디코딩
			byte[] rawBytes = value.getBytes("ISO-8859-1");

			// 1차 시도: EUC-KR
			String decoded = new String(rawBytes, "EUC-KR");
			if (!decoded.contains("\uFFFD")) return decoded;

			// 2차 시도: MS949 (EUC-KR 슈퍼셋, 확장 한글 지원)
			decoded = new String(rawBytes, "MS949");
			if (!decoded.contains("\uFFFD")) return decoded;

			// 디코딩 실패 → 원본 문자열 보존
			return value;
		} catch (Exception e) {
			log.warn("Failed to decode Korean string, returning original: {}", value, e);
		}

		return value;
	}

	//getters and setters
	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Connection getConn() {
		return conn;
	}

	//service methods
	/** Connection close 상태만 확인 (isValid 미호출) */
	public boolean isConnected() {
		if(conn!=null) {
			try {
				return !conn.isClosed();
			} catch (SQLException e) {
				log.error("db isConnected : {}", e.getMessage(), e);
			}
		}
		return false;
	}

	/** Connection 실제 유효성 확인 (isValid 호출 - 네트워크 포함) */
	public boolean isConnectionAlive(int timeoutSeconds) {
		if(conn!=null) {
			try {
				return conn.isValid(timeoutSeconds);
			} catch (SQLException e) {
				log.warn("db isConnectionAlive : {}", e.getMessage());
			}
		}
		return false;
	}

	public boolean connect() {
		// 이미 연결되어 있고 유효하면 재연결 하지 않음
		if (isConnected() && isConnectionAlive(2)) {
			log.debug("[DB] 이미 연결된 데이터베이스: {}", this.databaseName);
			return true;
		}
		log.debug("[DB] 데이터베이스 연결 시도: connectionString={}, username={}", this.connectionString, this.username);
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SECONDS);
			// socketTimeout은 설정 파일(mView/iviewserver/db/socketTimeout)로 지정 가능 (연결 시점 적용)
			String connStr = withConnectionDefaults(connectionString, LOGIN_TIMEOUT_SECONDS,
					configuredSocketTimeoutSec());
			conn = DriverManager.getConnection(connStr, username, password);
			logDriverVersionOnce(conn);
			return true;
		} catch (ClassNotFoundException | SQLException e) {
			log.error("db connection : {}", e.getMessage(), e);
		}
		return false;
	}

	public void close() {
		// 닫기 중 예외는 로그만 남기고 삼킨다. conn은 항상 null 처리해 재사용되지 못하게 한다.
		try {
			if(conn==null || conn.isClosed()) {
				return;
			}
			conn.close();
		} catch(Exception e) {
			log.error("db close : {}", e.getMessage(), e);
		} finally {
			conn=null;
		}
	}

	public static Pair<Boolean, String> checMViewDB(){
		String dbcon=Config.getInstance().getString("mView/mviewserver/db/connect", "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs");
		String dbusr=Config.getInstance().getString("mView/mviewserver/db/user", "sa");
		String dbpwd=Config.getInstance().getSecurePassword("mView/mviewserver/db/password");
		DatabaseModel dbmo=new DatabaseModel("MVIEW", dbcon, dbusr, dbpwd);
		return dbmo.checkDB();
	}

	/** 이 인스턴스의 연결 정보로 DB health check (타임아웃 5초) */
	public Pair<Boolean, String> checkDB() {
		return checkDB(this.connectionString, this.username, this.password, 5);
	}

	/**
	 * 설정된 DB를 직접 테스트.
	 * - 기존 conn: isValid()로 1차 확인 후 SELECT 1
	 * - 새 연결: tcpProbe → DriverManager.getConnection → isValid → SELECT 1
	 *   loginTimeout/socketTimeout을 함께 설정해 장애 시 대기 시간을 제한한다.
	 * @return Pair<성공여부, 결과 메시지 또는 에러메시지>
	 */
	public Pair<Boolean, String> checkDB(String url, String user, String pass, int timeoutSec) {
		try {
			if (conn != null && !conn.isClosed()) {
				if (conn.isValid(timeoutSec)) {
					return runProbeQuery(conn, timeoutSec);
				} else {
					log.warn("checkDB: Connection is not valid (timeout: {}s), retrying with a new connection.", timeoutSec);
				}
			}
		} catch (SQLException e) {
			log.error("checkDB: isValid check failed: {}", e.getMessage(), e);
		}

		/* 빠른 사전 체크: 포트만 1200ms 안에 열리는지 확인 (TCP 핸드셰이크) */
		try {
			Pair<String, Integer> hp = parseHostPortFromSqlServerUrl(url);
			boolean reachable = tcpProbe(hp.getFirst(), hp.getSecond(), 1200);
			if(!reachable) {
				return new Pair<>(false, "UNREACHABLE (tcp probe failed: " + hp.getFirst() + ":" + hp.getSecond() + ")");
			}
		} catch(Exception ex) {
			log.warn("checkDB: tcpProbe skipped due to parse error: {}", ex.getMessage(), ex);
			return new Pair<>(false, "tcpProbe skipped due to parse error: " + ex.getMessage());
		}

		/* timeout 파라미터 부여(서버/네트워크 이슈 시 무한 대기 방지):
		 * - loginTimeout: 접속 시도 타임아웃
		 * - socketTimeout: 소켓 read 타임아웃 */
		String url2 = probeUrl(url, timeoutSec);

		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			DriverManager.setLoginTimeout(Math.max(1, timeoutSec));

			try (Connection probe = DriverManager.getConnection(url2, user, pass)) {
				if (!probe.isValid(timeoutSec)) {
					return new Pair<>(false, "FAIL (new connection invalid: isValid=false)");
				}
				return runProbeQuery(probe, timeoutSec);
			}
		} catch (ClassNotFoundException e) {
			return new Pair<>(false, "FAIL (JDBC Driver not found: " + e.getMessage() + ")");
		} catch (SQLException e) {
			return new Pair<>(false, "FAIL (connect/query error: " + e.getMessage() + ")");
		}
	}

	/**
	 * health check 전용 URL 조정.
	 * - loginTimeout=timeoutSec, socketTimeout=timeoutSec+2초
	 * - 이미 지정된 socketTimeout이 0 이하이거나 그보다 크면 timeoutSec+2초로 덮어씀
	 * @param url 원본 connectionString
	 * @param timeoutSec 타임아웃(초, 최소 1)
	 * @return timeout params가 포함된(또는 보정된) URL
	 */
	static String probeUrl(String url, int timeoutSec) {
		int sec = Math.max(1, timeoutSec);
		String u = withConnectionDefaults(url, sec, sec + 2);
		/* URL에 이미 socketTimeout이 있으면 withConnectionDefaults가 보존하므로
		 * 점검용으로는 여기서 상한을 강제 적용한다. */
		long probeMs = (long) (sec + 2) * 1000;
		String existing = paramValue(u, "socketTimeout");
		if(existing != null) {
			try {
				long v = Long.parseLong(existing.trim());
				if(v <= 0 || v > probeMs) u = setParam(u, "socketTimeout", String.valueOf(probeMs));
			} catch(NumberFormatException ignored) {}
		}
		return u;
	}

	/** key 값을 대체(없으면 추가). ensureParam과 달리 기존 값을 덮어씀 */
	static String setParam(String url, String key, String value) {
		if(paramValue(url, key) == null) return ensureParam(url, key, value);
		String[] parts = url.split(";", -1);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < parts.length; i++) {
			String part = parts[i];
			int eq = part.indexOf('=');
			if(i > 0 && eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key)) {
				part = key + "=" + value;
			}
			if(i > 0) sb.append(';');
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * 연결 문자열에 런타임 기본값을 보강한다:
	 * - encrypt=false (미지정 시), encrypt=false이면 trustServerCertificate=true
	 * - characterEncoding=UTF-8
	 * - loginTimeout(초) / socketTimeout(ms)
	 *
	 * 문자열에 파라미터가 이미 있으면 그 값을 그대로 존중하고, 없을 때만 삽입한다.
	 * @param url 원본 연결 문자열
	 * @param loginTimeoutSec 접속 시도 타임아웃(초). 0 이하면 삽입 안 함
	 * @param socketTimeoutSec 소켓 read 타임아웃(초). 0 이하면 삽입 안 함
	 * @return 기본값이 보강된 연결 문자열
	 */
	public static String withConnectionDefaults(String url, int loginTimeoutSec, int socketTimeoutSec) {
		if(url == null || url.isBlank()) return url;
		String u = stripTrailingSemicolon(url);
		/* socketTimeout을 ms 대신 초로 적은 듯한 작은 값이면
		 * 값을 바꾸지 않고 경고만 1회 남긴다. */
		warnIfSmallSocketTimeout(u);
		u = ensureParam(u, "characterEncoding", "UTF-8");
		u = ensureParam(u, "encrypt", "false"); // 명시값 존중 — 암호화 사용자는 true 유지
		if("false".equalsIgnoreCase(paramValue(u, "encrypt"))) {
			u = ensureParam(u, "trustServerCertificate", "true");
		}
		if(loginTimeoutSec > 0) u = ensureParam(u, "loginTimeout", String.valueOf(loginTimeoutSec));
		if(socketTimeoutSec > 0) u = ensureParam(u, "socketTimeout", String.valueOf(socketTimeoutSec * 1000L));
		return u;
	}

	/**
	 * socketTimeout이 1000ms 미만(초 단위 오입력 의심)이면 WARN 1회.
	 * 값은 덮어쓰지 않고 원인만 안내.
	 */
	private static void warnIfSmallSocketTimeout(String url) {
		String v = paramValue(url, "socketTimeout");
		if(v == null) return;
		try {
			long ms = Long.parseLong(v.trim());
			if(ms > 0 && ms < 1000 && WARNED_SOCKET_TIMEOUT_SMALL.compareAndSet(false, true)) {
				log.warn("[DB] 연결 문자열의 socketTimeout={} 은 ms 단위라 {}ms 뒤 끊긴다 — 초 단위로 적은 것이면 설정 수정 필요",
						ms, ms);
			}
		} catch(NumberFormatException ignored) {}
	}
	/** 세미콜론으로 나눈 첫 세그먼트(호스트부)를 제외한 파라미터에서 key를 검색.
	 *  키가 중복되면 마지막 값을 반환한다. */
	static String paramValue(String url, String key) {
		if(url == null) return null;
		String[] parts = url.split(";");
		String found = null;
		for(int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if(eq >= 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(key)) found = parts[i].substring(eq + 1).trim();
		}
		return found;
	}

	/** 소켓타임아웃 실효 적용값(초): 0 이하 → 0(비활성), 하한 미만 → 하한 상향 */
	public static int effectiveSocketTimeoutSec(int configuredSec) {
		if(configuredSec <= 0) return 0;
		if(configuredSec < MIN_SOCKET_TIMEOUT_SECONDS) {
			if(WARNED_SOCKET_TIMEOUT_RAISED.compareAndSet(false, true)) {
				log.warn("[DB] socketTimeout {}초는 질의 제한({}초)보다 짧아 {}초로 올려 적용",
						configuredSec, QUERY_TIMEOUT_SECONDS, MIN_SOCKET_TIMEOUT_SECONDS);
			}
			return MIN_SOCKET_TIMEOUT_SECONDS;
		}
		return configuredSec;
	}

	/** 설정 파일의 socketTimeout 키에서 실효 socketTimeout(초)을 조회 (기본 15초) */
	public static int configuredSocketTimeoutSec() {
		int v = Config.getInstance().getInt(CFG_SOCKET_TIMEOUT, 15);
		return effectiveSocketTimeoutSec(v);
	}

	/** 연결 시 JDBC 드라이버 버전 1회 로깅 (진단용) */
	private static void logDriverVersionOnce(Connection c) {
		if(c == null || !LOGGED_DRIVER_VERSION.compareAndSet(false, true)) return;
		try {
			DatabaseMetaData md = c.getMetaData();
			log.info("[DB] JDBC 드라이버: {} {}", md.getDriverName(), md.getDriverVersion());
		} catch(SQLException e) {
			log.debug("[DB] JDBC 드라이버 정보 조회 실패: {}", e.getMessage());
		}
	}

	/** 점검용 경량 쿼리 — FROM절 없는 SELECT */
	private static final String PROBE_SQL = "SELECT 1";

	private Pair<Boolean, String> runProbeQuery(Connection c, int timeoutSec) {
		try (Statement st = c.createStatement()) {
			st.setQueryTimeout(Math.max(1, timeoutSec));
			try (ResultSet rs = st.executeQuery(PROBE_SQL)) {
				if (rs.next()) {
					int v = rs.getInt(1);
					return new Pair<>(true, "OK (probe query: " + v + ")");
				}
				return new Pair<>(false, "FAIL (probe query returned no rows)");
			}
		} catch (SQLException e) {
			log.error("checkDB probe query failed: {}", e.getMessage(), e);
			return new Pair<>(false, "FAIL (probe query error: " + e.getMessage() + ")");
		}
	}

	// 최소 파서: jdbc:sqlserver://host:port;... (포트 없으면 1433)
	private static Pair<String, Integer> parseHostPortFromSqlServerUrl(String url) {
		String prefix = "jdbc:sqlserver://";
		String s = url.substring(prefix.length());
		String hostPort = s.split(";", 2)[0];
		String[] hp = hostPort.split(":", 2);
		String host = hp[0].trim();
		int port = (hp.length > 1) ? Integer.parseInt(hp[1].trim()) : 1433;
		return new Pair<>(host, port);
	}

	private static boolean tcpProbe(String host, int port, int timeoutMs) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), timeoutMs);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String applySocketTimeout(String connStr, int sec) {
		if(connStr == null || sec <= 0) return connStr;
		return ensureParam(stripTrailingSemicolon(connStr), "socketTimeout", String.valueOf(sec * 1000L));
	}

	/**
	 * 파라미터가 없을 때만 추가 (이미 존재하면 덮어쓰지 않음)
	 */
	private static String ensureParam(String url, String key, String value) {
		if (paramValue(url, key) != null) return url; // 이미 존재 → 건드리지 않음
		return url + ";" + key + "=" + value;
	}

	private static String stripTrailingSemicolon(String url) {
		String u = url.trim();
		return u.endsWith(";") ? u.substring(0, u.length() - 1) : u;
	}

	/**
	 * 1차: 신규 로그인(v1)
	 * 2차: 실패 시 레거시 로그인
	 * @param id 사용자 ID
	 * @param pw 사용자 비밀번호
	 * @return 로그인 성공 여부와 메시지
	 */
	public Pair<Boolean, String> mv_login_mongoDb(String id, String pw) {
		Pair<Boolean,String> _auth=mv_login_mongoDb_v1(id, pw); //1차
		return _auth.getFirst()?_auth:mv_login_mongoDb_legacy(id, pw); //2차
	}

	/**
	 * 로그인 서버 URL(설정)로 POST 통신 초기화
	* @param strUrlSub SUB URL (API 경로)
	 */
	protected void initLoginConnection(String strUrlSub) {
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		log.debug("[Login] 로그인 연결 초기화 URL: {}", strUrl);
		initPostMessenger(strUrl, strUrlSub);
	}

	/**
	 * POST 메서드 통신 설정 초기화 (URL이 비어 있으면 무시)
	* @param strUrlMain URL (서버)
	* @param strUrlSub SUB URL (API)
	 */
	protected void initPostMessenger(String strUrlMain, String strUrlSub) {
		if(strUrlMain == null || strUrlMain.isBlank()) return;
		loginCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrlMain, strUrlSub);
		if(loginCon == null) return;
		loginCon.setTimeout(3000, 3000);
	}
	protected Pair<Boolean, String> mv_login_mongoDb_v1(String id, String pw) {
		log.debug("[Login] 로그인 시도: id={}", id);
		try {
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);
			jsonReq.addProperty("pw", pw);
			String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s", NetUtil.getlocalHost(), NetUtil.getLocalMacAddress(), HardwareUtil.getMotherboardSerialNumber());
			jsonReq.addProperty("client_info", client_info);
			if(loginCon == null || !loginCon.checkConnection()) {
				log.error("몽고DB 로그인: 연결 실패");
				return new Pair<>(false, "Connection failure for login");
			}
			APIResult apiResult = loginCon.requestPost(jsonReq);
			if(!apiResult.isSuccess()) {
				log.error("몽고DB 로그인 실패: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());
				return new Pair<>(false, "login failure.");
			}
			JsonObject jsonResp = apiResult.getResultAsJsonObject();
			if(log.isTraceEnabled()) {
				log.trace("Login JSON response: keys={}", jsonResp != null ? jsonResp.keySet() : "null");
			}
			String strSessionId = jsonResp.get("sessionId").getAsString();
			String strRole = jsonResp.get("role").getAsString();
			String strName = jsonResp.get("name").getAsString();
			String strGroup = jsonResp.get("group").getAsString();
			Map<String, String> mapDns = new HashMap<>();
			if(jsonResp.has("certificate")) {
				JsonElement cert = jsonResp.get("certificate");
				if(cert.isJsonObject()) {
					JsonObject dns =cert.getAsJsonObject();
					for(String key: dns.keySet()) {
						mapDns.put(key, dns.get(key).getAsString());
					}
				}
				log.debug("[Login] DNS 인증서 {}건 로드", mapDns.size());
			}
			int pw_expiration = jsonResp.has("expiration") ? jsonResp.get("expiration").getAsInt(): 0; //0이면 기능비활성화
			AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
			String desuserPw = cryptUtil.aesDecode(pw);
			UserModel usr = new UserModel(strSessionId, id, desuserPw, strRole, strName, strGroup,	mapDns, pw_expiration);

			// 비밀번호 만료 날짜 설정
			if(jsonResp.has("expiration") && jsonResp.has("modified")) {
				int expirationDay = jsonResp.get("expiration").getAsInt();
				usr.setPasswordExpiration(expirationDay);
				if(expirationDay > 0) {
					try {
						// 밀리초/Z가 붙은 ISO 문자열이어도 앞 19자(초 단위)까지만 파싱한다 (시간대 보정 없음)
						String strModified = jsonResp.get("modified").getAsString();
						DateTimeFormatter format = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
						LocalDateTime date = LocalDateTime.from(format.parse(strModified.substring(0, 19)));
						LocalDateTime limit = date.plusDays(expirationDay);
						usr.setExpirationDate(limit);
						log.debug("[Login] 사용자 정보 수정일: {}, 파싱된 날짜: {}", strModified, date);
						if(limit.isBefore(LocalDateTime.now())) {
							log.info("[Login] 비밀번호 만료일 도과: {}", limit);
							usr.setPasswordExpired(true);
						}
					} catch (Exception e) {
						log.warn("calc expirationDay failed", e);
					}
				}
			} else {
				log.debug("[Login] 로그인 응답에 'expiration' 또는 'modified' 속성 없음");
			}
			Global.getInstance().setLoginUsr(usr);
			Global.getInstance().setReportArchiver(new ReportArchiver(strSessionId));
		} catch (Exception e) {
			log.error("DatabaseModel.mv_login_mongoDb_v1(): Getting JsonElement failure. : {}", e.getMessage(), e);
			return new Pair<>(false, "Failed to retrieve user information.");
		}
		return new Pair<>(true, "login succeed");
	}

	@Deprecated
	protected Pair<Boolean, String> mv_login_mongoDb_legacy(String id, String pw) {
		try {
			initLoginConnection("/login");
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);
			jsonReq.addProperty("password", pw);
			log.debug("[Login] 레거시 로그인 요청: id={}", id);
			if(loginCon == null || !loginCon.checkConnection()) {
				log.error("레거시 로그인: 연결 실패");
				return new Pair<>(false, "Connection failure for login");
			}
			APIResult apiResult = loginCon.requestPost(jsonReq);
			if(!apiResult.isSuccess()) {
				log.error("레거시 로그인 실패: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());
				return new Pair<>(false, "login failure.");
			}
			JsonObject jsonResp = apiResult.getResultAsJsonObject();
			if(log.isTraceEnabled()) {
				log.trace("레거시 로그인 응답: keys={}", jsonResp != null ? jsonResp.keySet() : "null");
			}
			String strSessionId = jsonResp.get("sessionId").getAsString();
			String strRole = jsonResp.get("role").getAsString();
			String strName = jsonResp.get("name").getAsString();
			String strGroup = jsonResp.get("group").getAsString();
			Map<String, String> dns = new HashMap<>();
			if(jsonResp.has("certificate") && jsonResp.get("certificate").isJsonObject()) {
				AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
				JsonObject jsonDns = jsonResp.get("certificate").getAsJsonObject();
				for(String key : jsonDns.keySet()) {
					String dnpw = jsonDns.get(key).getAsString();
					try {
						dnpw = cryptUtil.aesDecode(dnpw);
					}catch(Exception e) {
						log.warn("fillUsers_retrive password decoding failed.",e);
						dnpw = "";
					}
					dns.put(key, dnpw);
				}
			}
			AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
			String desuserPw = cryptUtil.aesDecode(pw);
			UserModel usr = new UserModel(strSessionId, id, desuserPw, strRole, strName, strGroup, dns, 0);
			Global.getInstance().setLoginUsr(usr);
			Global.getInstance().setReportArchiver(new ReportArchiver(strSessionId));
		}catch(Exception e) {
			log.error("DatabaseModel.mv_login_mongoDb_legacy(): Getting JsonElement failure. : ",e);
			return new Pair<>(false, "Failed to retrieve user information.");
		}
		return new Pair<>(true, "login succeed");
	}

	//Translate name syllables to Korean via the /translate API
	protected boolean translateName(List<String> listSyllable, Map<String, String> trMap) {
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		HttpPostMessenger _iPostTranslate = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/translate");
		_iPostTranslate.setTimeout(3000, 3000);
		if(listSyllable == null || listSyllable.isEmpty()) { return false; }
		JsonObject jsonReq = new JsonObject();
		String strSpliter = ",";
		StringBuilder strSyllable = new StringBuilder(listSyllable.getFirst());
		for(int i = 1;i < listSyllable.size(); i++) {
			String syllable = listSyllable.get(i);
			strSyllable.append(strSpliter).append(syllable);
		}
		jsonReq.addProperty("SyllableArray", strSyllable.toString());
		jsonReq.addProperty("ArraySpliter", strSpliter);
		log.debug("[API] 환자명 번역 요청 URL: {}", _iPostTranslate.getUrl());
		APIResult apiResult = _iPostTranslate.requestPost(jsonReq);
		if(!apiResult.isSuccess()) {
			log.error("translateName failed: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());
			return false;
		}
		JsonObject jsonResp = apiResult.getResultAsJsonObject();
		JsonArray array = jsonResp.get("data").getAsJsonArray();
		for(JsonElement element : array) {
			JsonObject obj = element.getAsJsonObject();
			String key = obj.get("english").getAsString();
			String value = obj.get("korean").getAsString();
			trMap.put(key, value);
		}
		return true;
	}

	//번역된 환자명(모든 음절이 번역된 경우만, 아니면 빈 문자열)을 DB에 update
	protected void changeStudylistName(List<StudyModel> emptyKoreanList, Map<String, String> trMap ) {
		int update_count = 0;
		List<String> stdinstuids = new ArrayList<>();
		List<String> newnames = new ArrayList<>();
		for(StudyModel sm : emptyKoreanList) {
			String name = sm.getFullPatientName();
			if(name == null) {continue;}
			String[] syllable = Arrays.stream(name.split(" |,|-|_"))
					.filter(part -> !part.isBlank())
					.toArray(String[]::new);
			int containCount = 0;
			if(syllable.length >= 2) {
				for(String s : syllable) {
					if(trMap.containsKey(s)) {containCount++;}
				}
			}
			if(syllable.length == containCount) { //change all name
				StringBuilder newname = new StringBuilder();
				for(String s : syllable) { newname.append(trMap.get(s)); } //combine syllables to form a name
				stdinstuids.add(sm.getStudyInstanceUID());
				newnames.add(newname.toString());
				update_count++;
			}else { //set blank string to DB
				stdinstuids.add(sm.getStudyInstanceUID());
				newnames.add("");
			}
		}
		updateKoreanName(stdinstuids,newnames);
		log.debug("[DB] 환자명 한글 업데이트: {}건", update_count);
	}

	/* dummy1 UPDATE 불가(computed column·UNION view 이면 SQL Server 오류 271 "cannot be modified").
	 * 감지 결과를 이 인스턴스에 캐시해 이후 호출에서는 write-back을 건너뛴다.
	 * (null = 미확인, true = 쓰기 가능, false = 쓰기 불가) */
	private volatile Boolean dummy1Writable = null;

	protected void updateKoreanName(List<String> stdinstuids, List<String> newnames ) {
		if(Boolean.FALSE.equals(dummy1Writable)) return;
		if(dummy1Writable == null && isDummy1NonUpdatable()) {
			dummy1Writable = false;
			log.info("dbo.Studies.dummy1 이 UPDATE 불가(computed column/UNION view) — 한글명 DB write-back 비활성화(worklist 표시 무영향).");
			return;
		}
		try{
			String databaseName = conn.getCatalog();
			String query = "UPDATE [" + databaseName + "].[dbo].[Studies] SET dummy1 = ? WHERE stdinstuid = ?";
			try (PreparedStatement stmt = conn.prepareStatement(query)) {
				stmt.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
				int total = Math.min(stdinstuids.size(), newnames.size());
				for(int start = 0; start < total; start += KOREAN_NAME_BATCH_SIZE) {
					int end = Math.min(total, start + KOREAN_NAME_BATCH_SIZE);
					for(int i = start; i < end; i++) {
						stmt.setString(1, newnames.get(i));
						stmt.setString(2, stdinstuids.get(i));
						stmt.addBatch();
					}
					try {
						stmt.executeBatch();
					}catch(SQLException e) {
						// 앞 묶음까지만 반영된 상태 — 경고 후 바깥 catch로 전달
						log.warn("한글명 DB write-back 중단: 앞 {}건 완료 후 다음 묶음 실패(전체 {}건, worklist 표시 무영향, 다음 조회 때 다시 시도)", start, total);
						throw e;
					}
				}
			}
			dummy1Writable = true;
		}catch(Exception e) {
			// SQL Server 271: The target table of the UPDATE statement cannot be modified.
			if(isDummy1NotModifiable(e)) {
				dummy1Writable = false;
				log.warn("dbo.Studies.dummy1 컬럼 수정 불가(computed/UNION) — 한글명 DB write-back 비활성화(worklist 표시 무영향).");
			}else{
				log.error("updateKoreanName failed.",e);
			}
		}
	}

	/** dbo.Studies.dummy1 의 IsUpdatable 속성 조회(SQL Server 전용 함수). 0 = UPDATE 불가.
	 *  판단 불명(예외/결과 없음/NULL)은 false → 시도 후 예외로 감지 */
	private boolean isDummy1NonUpdatable() {
		try(PreparedStatement ps = conn.prepareStatement(
				"SELECT COLUMNPROPERTY(OBJECT_ID('dbo.Studies'), 'dummy1', 'IsUpdatable')")){
			ps.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			try(ResultSet rs = ps.executeQuery()){
				if(rs.next()) {
					int v = rs.getInt(1);
					return !rs.wasNull() && v == 0;
				}
			}
		}catch(Exception e) {
			log.warn("dummy1 updatable 여부 확인 실패 — write-back 시도 유지: {}", e.getMessage());
		}
		return false;
	}

	private boolean isDummy1NotModifiable(Throwable e) {
		for(Throwable t = e; t != null; t = t.getCause()) {
			if(t instanceof SQLException && ((SQLException)t).getErrorCode() == 271) return true;
			String m = t.getMessage();
			if(m != null && m.contains("cannot be modified")) return true;
		}
		return false;
	}

	// 한글명이 없는 study들의 영문 환자명을 번역해 DB에 반영
	protected void updateKoreanNameFromDb(List<StudyModel> emptyKoreanList) {
		//make Syllable list. 한글화가 필요한 영문명 리스트
		List<String> listSyllable = new ArrayList<>();
		Map<String, String> trMap = new HashMap<>();
		for(StudyModel sm : emptyKoreanList) {
			String pnm = sm.getPatientName(); //Get patient name
			if(pnm == null) {continue;}
			String[] syllable = Arrays.stream(pnm.split(" |,|-|_"))
					.filter(s -> !s.isBlank())
					.toArray(String[]::new);
			if(syllable.length < 2) { continue; } //ignore single name
			Collections.addAll(listSyllable, syllable);
		}
		if(listSyllable.isEmpty()) { return; } //nothing to translate
		if(translateName(listSyllable, trMap)) { //Translate all patient name at once
			changeStudylistName(emptyKoreanList, trMap); //Translate studylist`s name.
		}
	}

}
