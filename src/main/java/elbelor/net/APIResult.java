package elbelor.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import elbelor.cmn.I18nUtil;
import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds string responses by key; the "result" text is parsed again into jseResponse by every
 * accessor that reads it as JSON.
 */
public class APIResult {
    public static final String RESULT_KEY = "result";
    public static final String ERROR_KEY = "error";

    /**
     * 서버 세션 미인증 메시지 공통 식별자.
     * 응답 본문에 이 문자열이 포함되어 있는지로 세션 만료를 판정할 때 사용한다.
     */
    public static final String SESSION_EXPIRED_MESSAGE = "session is not activate";

    protected static Logger log = LoggerFactory.getLogger(APIResult.class);

    // 응답 결과를 담을 컨테이너
    private final Map<String, String> mapResponse = new HashMap<>();
    
    // 요청한 API URL
    private String url = "";
    /**
     * Parsed form of the "result" text; null whenever hasResult() is false. Accessors refresh it
     * before reading, so it always matches the current map.
     */
    private JsonElement jseResponse = null;
    
    // 상세 에러 처리를 위한 필드들
    private int httpStatusCode = 0;
    /**
     * Defaults to SUCCESS, so a result no one marks as failed reports isSuccess() true; a status
     * code of 0 means none was set.
     */
    private ErrorType errorType = ErrorType.SUCCESS;
    private String errorBody = "";
    
    // 서버 응답 본문으로 판정된 세션 만료 여부
    private boolean sessionExpired;
    
    // 에러 분류 열거형
    public enum ErrorType {
        SUCCESS,                    // 성공
        NETWORK_ERROR,              // 네트워크 연결 실패
        TIMEOUT_ERROR,              // 타임아웃
        SERVER_ERROR,               // 서버 에러 (HTTP 4xx, 5xx)
        INVALID_RESPONSE,           // 응답 데이터 형식 오류
        REQUEST_PREPARATION_ERROR,  // 요청 준비 실패
        UNKNOWN_ERROR               // 알 수 없는 오류
    }

    /**
     * 실제 세션 만료(401) 여부를 판단합니다.
     * 서버에서 401을 반환한 경우 세션이 만료된 것으로 간주합니다.
     *
     * @return 세션 만료 여부
     */
    public boolean isSessionExpired() {
        // True only for SERVER_ERROR with status 401; a 401 under another error type does not
        // count. Independent of the body-based flag below.
        return this.errorType == ErrorType.SERVER_ERROR && this.httpStatusCode == 401;
    }

    /**
     * 서버 응답 본문으로 판정되어 설정된 세션 만료 여부
     * (HTTP 401이 아니어도 true 가 될 수 있음).
     */
    public boolean isSessionExpiredByServer() {
        return this.sessionExpired;
    }

    /**
     * 서버 응답 본문이 세션 만료 메시지를 포함하는지 판정한다 (HTTP 상태코드와 무관).
     *
     * @param responseBody 서버 응답 본문 (null 허용)
     * @return 세션 만료 응답이면 true
     */
    public static boolean isSessionExpiredMessage(String responseBody) {
        // Substring match, so the message anywhere in a longer body counts; null gives false.
        return responseBody != null && responseBody.contains(SESSION_EXPIRED_MESSAGE);
    }

    /**
     * 서버 응답 본문으로 판정한 세션 만료 여부를 설정합니다.
     *
     * @param sessionExpired 세션 만료 여부
     */
    public void setSessionExpiredByServer(boolean sessionExpired) {
        this.sessionExpired = sessionExpired;
    }

    // 기본 생성자
    public APIResult(String strUrl) {
        this.url = strUrl;
    }


    /**
     * 응답 결과를 추가합니다. 기존 값이 존재하면 덮어쓰지 않습니다.
     * @param strKey 응답 결과 키
     * @param strValue 응답 결과 값
     * @return 추가 성공 여부
     */
    public boolean addResponse(String strKey, String strValue) {
        // First write wins; a later add for the same key returns false and leaves the stored value
        // unchanged. strKey must be non-null because of the equals call below.
        if(mapResponse.containsKey(strKey)){
            return false;
        }else{
            mapResponse.put(strKey, strValue);
            
            // result 키가 추가될 때 jseResponse 자동 업데이트
            if (strKey.equals(RESULT_KEY)) {
                updateResponse();
            }
            
            return true;
        }
    }

    /**
     * 응답 결과에 값을 이어붙입니다 (스트리밍 응답을 받을 때 사용)
     * @param strKey 응답 결과 키
     * @param strValue 추가할 응답 결과 값 (이어붙일 내용)
     */
    public void appendResponse(String strKey, String strValue) {
        if(mapResponse.containsKey(strKey)){
            String org_value = mapResponse.get(strKey);
            // Plain concatenation, e.g. "{\"a\":" then "1}" becomes "{\"a\":1}". A null chunk
            // appends the text "null".
            String new_value = org_value + strValue;
            mapResponse.put(strKey, new_value);
        }else{
            // 아직 해당 키가 없으면 새로 추가
            mapResponse.put(strKey, strValue);
        }
        
        // result 키가 업데이트될 때 jseResponse 자동 업데이트
        if (strKey.equals(RESULT_KEY)) {
            // Parses the whole accumulated text again on every chunk, not just the new piece.
            updateResponse();
        }
    }

    /**
     * 응답 결과를 업데이트합니다. 기존 값이 없으면 업데이트하지 않습니다.
     * @param strKey 응답 결과 키
     * @param strValue 응답 결과 값
     * @return 업데이트 성공 여부
     */
    public boolean updateResponse(String strKey, String strValue) {
        if(mapResponse.containsKey(strKey)){
            mapResponse.put(strKey, strValue);
            
            // result 키가 업데이트될 때 jseResponse 자동 업데이트
            if (strKey.equals(RESULT_KEY)) {
                updateResponse();
            }
            
            return true;
        }else{
            return false;
        }
    }

    /**
     * 결과 데이터가 있는지를 체크합니다.
     * (API Server response message의 "result":""의 값이 있는지 여부)
     * @return 결과 데이터의 유무 true : 결과 데이터가 있음, false : 결과 데이터가 없음
     */
    public boolean hasResult() {
        // 결과값이 없는 조건:
        // 1. "result" 키가 없을 때
        // 2. 결과 값이 빈 문자열(공란)일 때
        return mapResponse.containsKey(RESULT_KEY) && !mapResponse.get(RESULT_KEY).isBlank();
    }

    /**
     * "error"의 값을 알려줍니다.
     * @return "error"의 값, 없으면 공란
     */
    public String getErrorAsString() {
        if (this.mapResponse.containsKey(ERROR_KEY)) {
            return this.mapResponse.get(ERROR_KEY);
        } else {
            return "";
        }
    }

    /**
     * "result"의 값을 알려줍니다.
     * @return "result"의 값, 없으면 공란
     */
    public String getResultAsString() {
        // A blank result (e.g. "  ") reads as "", the same as a missing key.
        if (hasResult()) {
            return this.mapResponse.get(RESULT_KEY);
        } else {
            return "";
        }
    }

    /**
     * "result" 의 내용을 JsonObject로 변환해서 알려줍니다.
     * 예를 들어서 서버에서 응답이 "result":{"key":"1","value":"0"} 일때, 이를 JsonObject로 변경해서 전달합니다.
     * @return JsonObject, 결과가 없으면 null
     */
    public JsonObject getResultAsJsonObject() {
        // result 값을 다시 파싱
        updateResponse();
        
        // Parse first so jseResponse reflects any add, append or update since the last read.
        if (!hasResult()) {
            return null;
        }
        return JsonUtil.jse2json_array_or_object(jseResponse);
    }

    /**
     * "result" 의 값이 json 형식인 경우, JsonArray로 변경해서 알려줍니다.
     * 예를 들어 서버에서 응답이 "result":[{"key":"0","value":"a"},{"key":"1","value":"a"}] 일때,
     * 이를 JsonArray로 변경해서 전달합니다.
     * @return JsonArray, 값이 조건에 맞지 않으면 null
     */
    public JsonArray getResultAsJsonArray() {
        // result 값을 다시 파싱
        updateResponse();
        
        if (!hasResult()) {
            return null;
        }
        
        // Only a top-level array qualifies; an object that wraps an array gives null here, unlike
        // getResultArray.
        if (jseResponse.isJsonArray()) {
            return jseResponse.getAsJsonArray();
        } else {
            return null;
        }
    }

    /**
     * getResultArray function
     * result 값을 JsonArray 형태로 반환 (다양한 응답 형태 처리)
     * @return result 값을 JsonArray로 변환, 없으면 null
     */
    public JsonArray getResultArray() {
        // result 값을 다시 파싱
        updateResponse();
        
        // jseResponse is checked separately from hasResult() in case parsing a non-blank result
        // yields null.
        if (!hasResult() || jseResponse == null) {
            return null;
        }
        
        // jseResponse가 JsonObject인 경우: {"result": [...]}
        if (jseResponse.isJsonObject()) {
            JsonObject jsonObj = jseResponse.getAsJsonObject();
            // Unwraps one level: result text {"result":[1,2]} gives [1,2]. An object without an
            // array-valued "result" gives null, not the object.
            if (jsonObj.has("result") && jsonObj.get("result").isJsonArray()) {
                return jsonObj.getAsJsonArray("result");
            }
            return null;
        }
        // jseResponse가 직접 JsonArray인 경우
        else if (jseResponse.isJsonArray()) {
            return jseResponse.getAsJsonArray();
        }
        
        return null;
    }

    /**
     * getResultObject function
     * result 값을 JsonObject 형태로 반환
     * @return result 값을 JsonObject로 변환, 없으면 null
     */
    public JsonObject getResultObject() {
        // result 값을 다시 파싱
        updateResponse();
        
        if (!hasResult() || jseResponse == null) {
            return null;
        }
        
        // jseResponse가 JsonObject인 경우
        if (jseResponse.isJsonObject()) {
            JsonObject jsonObj = jseResponse.getAsJsonObject();
            // "result" 키가 있으면 그 값을, 없으면 전체 객체를 반환
            if (jsonObj.has("result") && jsonObj.get("result").isJsonObject()) {
                return jsonObj.getAsJsonObject("result");
            }
            return jsonObj;
        }
        
        // jseResponse가 JsonObject가 아니면 null 반환
        return null;
    }

    /**
     * 내부에서 "result"의 값을 JsonElement로 파싱합니다.
     * 결과가 없으면 null로 설정합니다.
     */
    private void updateResponse() {
        if (hasResult()) {
            jseResponse = JsonUtil.str2json_element(getResultAsString());            
        } else {
            jseResponse = null;
        }
    }

    /**
     * 결과값이 Json Object 타입일 경우, true를 리턴한다.
     * @return 결과값이 Json Object일 경우 true
     */
    public boolean isResponseJsonObject() {
        // 호출 시점에 다시 파싱
        updateResponse();
        
        if (jseResponse == null) {
            return false;
        } else {
            return jseResponse.isJsonObject();
        }
    }

    /**
     * 결과값이 Json Array 타입일 경우, true를 리턴한다.
     * @return 결과값이 Json Array인 경우 true
     */
    public boolean isResponseJsonArray() {
        // 호출 시점에 다시 파싱
        updateResponse();
        
        if (jseResponse == null) {
            return false;
        } else {
            return jseResponse.isJsonArray();
        }
    }

    // ===== 상세 에러 처리를 위한 메서드들 =====
    
    /**
     * HTTP 상태 코드를 반환합니다.
     * @return HTTP 상태 코드 (0이면 설정되지 않음)
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }
    
    /**
     * HTTP 상태 코드를 설정합니다.
     * @param httpStatusCode HTTP 상태 코드
     */
    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
    
    /**
     * 에러 타입을 반환합니다.
     * @return 에러 타입
     */
    public ErrorType getErrorType() {
        return errorType;
    }
    
    /**
     * 에러 타입을 설정합니다.
     * @param errorType 에러 타입
     */
    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }
    
    /**
     * 서버 에러 응답 본문을 반환합니다.
     * @return 에러 본문
     */
    public String getErrorBody() {
        return errorBody;
    }
    
    /**
     * 서버 에러 응답 본문을 설정합니다.
     * @param errorBody 에러 본문
     */
    public void setErrorBody(String errorBody) {
        // null becomes "", so toString can call isEmpty() without a null check.
        this.errorBody = errorBody != null ? errorBody : "";
    }
    
    /**
     * 요청이 성공했는지 확인합니다.
     * @return 성공 여부
     */
    public boolean isSuccess() {
        return errorType == ErrorType.SUCCESS;
    }
    
    /**
     * 에러 타입과 HTTP 상태 코드 기반으로 사용자 친화적 에러 메시지를 생성합니다.
     * (getErrorAsString()은 서버의 {"error":"..."} JSON 필드 전용 — HTTP 에러와 무관)
     * @return 사용자 친화적 에러 메시지
     */
    public String getUserFriendlyErrorMessage() {
        // SUCCESS falls to default and yields "". Callers treat an empty message as "no friendly
        // text".
        switch (errorType) {
            case NETWORK_ERROR:
                return "네트워크 연결에 문제가 있습니다. 인터넷 연결을 확인해주세요.";
            case TIMEOUT_ERROR:
                return "서버 응답 시간이 초과되었습니다. 잠시 후 다시 시도해주세요.";
            case SERVER_ERROR:
                // Only 401 is localized; the other messages are fixed strings.
                if (httpStatusCode == 401) {
                    return I18nUtil.get("login.sessionExpired");
                } else if (httpStatusCode == 403) {
                    return "접근 권한이 없습니다.";
                } else if (httpStatusCode > 0) {
                    return String.format("서버에서 오류가 발생했습니다. (오류 코드: %d)", httpStatusCode);
                } else {
                    return "서버에서 오류가 발생했습니다.";
                }
            case INVALID_RESPONSE:
                return "서버 응답 형식이 올바르지 않습니다.";
            case REQUEST_PREPARATION_ERROR:
                return "요청 데이터를 준비하는 중 오류가 발생했습니다.";
            case UNKNOWN_ERROR:
                return "알 수 없는 오류가 발생했습니다.";
            default:
                return "";
        }
    }
    
    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(",");
        sj.add("URL = " + this.url);
        // Shows "" for a blank or missing result, not the raw stored value.
        sj.add("Response = " + getResultAsString());
        sj.add("Error = " + getErrorAsString());
        sj.add("ErrorType = " + this.errorType);
        sj.add("HttpStatusCode = " + this.httpStatusCode);
        // ErrorBody is omitted when empty, so most successful results print five fields.
        if (!this.errorBody.isEmpty()) {
            sj.add("ErrorBody = " + this.errorBody);
        }
        return sj.toString();
    }
}
