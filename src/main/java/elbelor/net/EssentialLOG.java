/*
 * Sends user-action audit records to the login report server's /log endpoint and reads them back
 * for administrators. Callers either call log directly, which blocks on the HTTP POST and returns
 * whether the server answered status OK, or call logAsync, which queues the same call on one
 * shared daemon thread. flushAndAwait shuts that thread down, and a shutdown hook registered when
 * the class loads also runs it at JVM exit, so records queued after that are dropped. getLog posts
 * the current admin's session and turns the returned entries into logItem objects backed by JavaFX
 * properties.
 */
package elbelor.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.fx.MyFxAlert;
import elbelor.mod.UserModel;
import elbelor.util.system.HardwareUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 사용자 행위 감사 로그를 서버로 전송하고 조회합니다.
 */
public class EssentialLOG {
    protected static Logger log = LoggerFactory.getLogger(EssentialLOG.class);

    // 감사로그(audit) 비동기 전송 전용 단일 데몬 스레드 (이름으로 스레드덤프 식별)
    private static final ExecutorService auditExecutor =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "EssentialLOG-Audit");
            // Daemon, so an idle or blocked worker cannot keep the JVM alive; the shutdown hook
            // below gives queued work its bounded chance to finish instead.
            t.setDaemon(true);
            return t;
        });

    // JVM 종료 시 큐잉된 감사로그를 짧게 flush 후 종료
    static {
        // An earlier explicit flushAndAwait turns the hook's call into a quick no-op, because
        // shutdown on a terminated executor does nothing and awaitTermination then returns at
        // once.
        Runtime.getRuntime().addShutdownHook(new Thread(EssentialLOG::flushAndAwait, "EssentialLOG-Shutdown"));
    }

    /**
     * 감사로그를 백그라운드(EssentialLOG-Audit 단일 스레드)에서 비동기 전송한다.
     * 호출 스레드를 블로킹하지 않는다.
     * 서버 없음 모드이면 전송 없이 즉시 반환한다.
     *
     * 주의:
     *   - 감사로그는 best-effort 이며, 전송 중 발생한 예외는 debug 로그로만 남긴다.
     *   - executor 가 종료된 뒤 호출되면 로그는 버려진다.
     */
    public static void logAsync(UserModel user, LOG_OP operation, String detail, String memo) {
        // Checked here as well as inside log, so in no-server mode no task is even queued.
        if(Global.getInstance().isNoServer()) {
            return;
        }
        try {
            // shutdown 시 RejectedExecutionException 방어 (종료타이밍과의 경합)
            auditExecutor.execute(() -> {
                try {
                    // Runs on the audit thread and discards the boolean result; any toast that log
                    // shows reaches the FX thread only through Platform.runLater.
                    log(user, operation, detail, memo);
                } catch (Throwable t) {
                    // Throwable 포획: 감사로그는 best-effort, 사용자 영향 없음.
                    log.debug("async audit log suppressed error: {}", t.toString());
                }
            });
        } catch (RejectedExecutionException e) {
            // execute throws this once flushAndAwait has called shutdown, so records logged during
            // or after exit are lost and never retried.
            log.warn("audit log dropped (executor shut down during app exit): op={}", operation);
        }
    }

    /**
     * 큐잉된 감사로그를 짧게 대기 후 종료한다.
     * shutdownHook에서도 호출되므로 타임아웃 초과 시 강제 종료되어 프로세스 종료를 붙잡지 않는다.
     */
    public static void flushAndAwait() {
        // shutdown stops new submissions but lets already queued tasks run, and awaitTermination
        // waits up to two seconds for them.
        auditExecutor.shutdown();
        try {
            if (!auditExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                // shutdownNow interrupts the running send and discards whatever is still queued,
                // which caps the time spent at exit.
                auditExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared so the calling thread can
            // still see it.
            Thread.currentThread().interrupt();
            auditExecutor.shutdownNow();
        }
    }

    /**
     * Builds and posts one audit record synchronously. It returns true only when the parsed result
     * has a status of OK in any letter case, such as ok or Ok. Every failure path logs and returns
     * false. No-server mode returns true, so callers treat it as success.
     */
    public static boolean log(UserModel user, LOG_OP operation, String detail, String memo) {
        // 서버 없음 모드에서는 네트워크 요청 자체를 생략
        if(Global.getInstance().isNoServer()) {
            return true;
        }

        // user==null 이면 로그인 전 호출로 보고 에러 알림을 띄우지 않는다 (로그인 전 세션 미인증은 정상).
        boolean suppressToast = (user == null);
        try{
            String strUrl = Config.getInstance().server().getLoginReportUrl();
            HttpPostMessenger essentialLog = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl,"/log");
            // Both timeout arguments are 2000, which bounds how long the audit thread or a direct
            // caller waits on each record.
            essentialLog.setTimeout(2000, 2000);
            JsonObject jsonReq = new JsonObject();
            // Anonymous calls still send both fields, using fixed placeholder values, so the
            // request has the same shape either way.
            if (user == null) {
                jsonReq.addProperty("userID", "unknown");
                jsonReq.addProperty("sessionId", "invalid session");
            } else {
                jsonReq.addProperty("userID", user.getId());
                jsonReq.addProperty("sessionId", user.getSessionId());
            }
            // connectInfo is a single comma-separated string of key:value pairs for host, MAC
            // address and motherboard serial, not nested JSON.
            String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s",
                    NetUtil.getlocalHost(), 
                    NetUtil.getLocalMacAddress(), 
                    HardwareUtil.getMotherboardSerialNumber());

            jsonReq.addProperty("connectInfo", client_info);

            if (operation != null) {
                // toString yields the display label, so LOG_OP.login is sent as Log In rather than
                // as the constant name.
                jsonReq.addProperty("operation", operation.toString());
            } else {
                jsonReq.addProperty("operation", "");
            }            
            // Null and blank values both become an empty string, so a detail of three spaces is
            // sent as empty; memo follows the same rule below.
            if (detail != null && !detail.isBlank()) {
                jsonReq.addProperty("detail", detail);
            } else {
                jsonReq.addProperty("detail", "");
            }
            if (memo != null && !memo.isBlank()) {
                jsonReq.addProperty("memo", memo);
            } else {
                jsonReq.addProperty("memo", "");
            }                        
            APIResult apiResult = essentialLog.requestPost(jsonReq);
            // getResultAsJsonObject re-parses the result field and gives null when it is missing
            // or blank, and a null here makes bSuccess false.
            JsonObject jsonResp = apiResult.getResultAsJsonObject();
            // If status holds an object or a JSON null, getAsString throws, and the catch block
            // below handles it.
            boolean bSuccess = (jsonResp != null && 
                               jsonResp.has("status") && 
                               jsonResp.get("status").getAsString().equalsIgnoreCase("OK"));
                    
            if (bSuccess) {
                return bSuccess;
            } else {
                // 실패 사유 추출
                String reason;
                // A transport or HTTP failure is named by its ErrorType. For example, SERVER_ERROR
                // with status 500 becomes SERVER_ERROR (HTTP 500). A request that went through but
                // lacked status OK gets the fixed text instead.
                if (!apiResult.isSuccess()) {
                    reason = apiResult.getErrorType().toString();
                    if (apiResult.getHttpStatusCode() > 0) {
                        reason += " (HTTP " + apiResult.getHttpStatusCode() + ")";
                    }
                } else {
                    reason = "응답 status != OK";
                }
                // Only an anonymous call that failed with an HTTP 401 server error is lowered to
                // debug; every other failure is logged as a warning.
                if (suppressToast && apiResult.isSessionExpired()) {
                    // 로그인 전 세션 미인증은 예상 동작이므로 debug 로만 남긴다
                    log.debug("call /log API skipped (로그인 전 세션 미인증, 정상) : {} - {}", reason, strUrl);
                } else {
                    log.warn("call /log API failed : {} - {}", reason, strUrl);
                }
                // 사용자가 있고 세션 만료가 아닌 실패는 toast 로 알린다
                if (!suppressToast && !apiResult.isSessionExpired()) {
                    // Reached only when a user is present and the failure is not a 401.
                    // getUserFriendlyErrorMessage is empty only for ErrorType SUCCESS, meaning a
                    // good response without status OK, so that toast falls back to the raw reason.
                    final String friendly = apiResult.getUserFriendlyErrorMessage();
                    final String toastMsg = friendly.isEmpty()
                            ? "call /log API failed : " + reason + " - " + strUrl
                            : "call /log API failed : " + friendly + " - " + strUrl;
                    // runLater hands the toast to the JavaFX thread, because log may be running on
                    // the audit thread and JavaFX controls must be touched on the FX thread.
                    Platform.runLater(() -> MyFxAlert.showToast(
                            toastMsg, MyFxAlert.NORMAL_WAIT, Pos.BASELINE_CENTER, Alert.AlertType.ERROR));
                }
                return false;
            }
        } catch (Exception e) {
            // Any exception thrown while building or sending the request lands here with its stack
            // trace. Anonymous calls skip the toast, as on the failure path above.
            log.warn("call /log API failed : {}", e.getLocalizedMessage(), e);
            if (!suppressToast) {
                Platform.runLater(() -> MyFxAlert.showToast(
                        "call /log API failed : " + e.getLocalizedMessage(),
                        MyFxAlert.NORMAL_WAIT, Pos.BASELINE_CENTER, Alert.AlertType.ERROR));
            }
            return false;
        }
    }
    /**
     * Each constant carries the label that toString returns, and that label is what fills the
     * operation field. Renaming a constant therefore leaves what is sent unchanged, while editing
     * a label changes it.
     */
    public enum LOG_OP{
        login("Log In"),
        logout("Log Out"),
        saveAI("Save AI result"),
        saveReport("Save Report"),
        certReport("Certificate Report"),
        deleteReport("Delete Report"),
        saveGeneralReport("Save General Report"),
        certGeneralReport("Certificate General Report"),
        deleteGeneralReport("Delete General Report"),
        saveAM("Save Annotation & Measure"),
        sendDICOM("Send DICOM to PACS"),
        deleteStudy("Delete study"),
        deleteStudy_dbFallback("Delete study (DB fallback — server unreachable, files may remain)"),
        deleteDICOM("Delete DICOM image"),
        deleteDICOM_dbFallback("Delete DICOM image (DB fallback — server unreachable, file may remain)"),
        modifyStudy("Modify study"),
        createUser("Create User"),
        modifyUser("Modify User"),
        deleteUser("Delete User"),
        startApplication("Start MP VIEW"),
        endApplication("End MP VIEW"),
        checkSecurity("Check Security"),
        memoryUsage("Memory Usage"),
        etc("ETC");

        private final String value;

        LOG_OP(String strValue) {
            this.value=strValue;
        }

        @Override
        public String toString(){
            return value;
        }
    }
    /**
     * Only a logged-in admin gets entries; anyone else receives an empty list and no request is
     * made.
     */
    public static List<logItem> getLog() {
        UserModel user = Global.getInstance().getLoginUsr();
        if(user == null || user.getRole() != UserModel.Role.admin){
            return new ArrayList<>();
        }else{
            List<logItem> receivedLog = new ArrayList<>();
            try{
                String strUrl = Config.getInstance().server().getLoginReportUrl();
                log.debug("[API] 로그 조회 URL: {}", strUrl);
                HttpPostMessenger getLog = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl,"/get_log");
                getLog.setTimeout(3000, 3000);
                JsonObject jsonReq = new JsonObject();
                // Unlike log, this request carries no userID field, only the session and the
                // client info.
                jsonReq.addProperty("sessionId", user.getSessionId());
                String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s",
                    NetUtil.getlocalHost(), 
                    NetUtil.getLocalMacAddress(), 
                    HardwareUtil.getMotherboardSerialNumber());

                jsonReq.addProperty("connectInfo", client_info);

                APIResult apiResult = getLog.requestPost(jsonReq);
                JsonObject jsonResp = apiResult.getResultAsJsonObject();
                // Here a missing or blank result returns null rather than an empty list, so
                // callers must check for both.
                if (jsonResp == null) {
                    log.warn("[API] 로그 조회 실패: 응답 없음");
                    return null;
                }
                boolean bSuccess = (jsonResp != null && 
                                jsonResp.has("status") && 
                                jsonResp.get("status").getAsString().equalsIgnoreCase("OK"));

                if(bSuccess){
                    JsonElement jseLogs = jsonResp.get("logs");
                    // A logs value that is present but not an array leaves the returned list
                    // empty.
                    if (jseLogs.isJsonArray()){
                        JsonArray jsaLogs = jseLogs.getAsJsonArray();
                        for(JsonElement jseLog:jsaLogs){
                            // Non-object entries, such as bare strings or numbers, are skipped
                            // instead of failing the whole list.
                            if (!jseLog.isJsonObject()) {
                                continue;
                            }
                            JsonObject jsoLog = jseLog.getAsJsonObject();
                            // Fields absent from an entry keep their defaults: an empty string for
                            // text and null for the timestamp.
                            logItem item = new logItem();
                            if (jsoLog.has("timestamp")) {
                                String strTimeStamp = jsoLog.get("timestamp").getAsString();
                                try {
                                    // ISO-8601 포맷: yyyy-MM-dd'T'HH:mm:ss
                                    item.timestamp.set(LocalDateTime.parse(strTimeStamp));
                                } catch (Exception ex1) {
                                    // A failed parse, for example a value with a trailing Z or an
                                    // offset, which LocalDateTime.parse rejects, leaves timestamp
                                    // null but the entry is still added.
                                    log.warn("[API] 로그 타임스탬프 파싱 실패: {}", strTimeStamp, ex1);
                                }
                            }
                            if (jsoLog.has("userID")) {
                                item.id.set(jsoLog.get("userID").getAsString());
                            }
                            if (jsoLog.has("operation")) {
                                item.operation.set(jsoLog.get("operation").getAsString());
                            }
                            if (jsoLog.has("detail")) {
                                // detail은 객체 또는 문자열일 수 있으므로 처리
                                JsonElement jeDetail = jsoLog.get("detail");
                                // A string or number is kept as text. An object, array or JSON
                                // null is stored as its JSON text, so {"a":1} stays {"a":1} and a
                                // JSON null becomes the word null.
                                if (jeDetail.isJsonPrimitive()) {
                                    item.detail.set(jeDetail.getAsString());
                                } else {
                                    // 객체인 경우 JSON 문자열로 변환
                                    item.detail.set(jeDetail.toString());
                                }
                            }
                            if (jsoLog.has("memo")) {
                                item.memo.set(jsoLog.get("memo").getAsString());
                            }
                            if (jsoLog.has("connectInfo")) {
                                item.connectInfo.set(jsoLog.get("connectInfo").getAsString());
                            }
                            receivedLog.add(item);
                        }
                    }
                }
            }catch(Exception e){
                // The method still returns the items collected before the exception, so a bad
                // entry partway through yields a partial list rather than null.
                log.warn("[API] 로그 조회 실패", e);
            }
            return receivedLog;
        }
    }
    /**
     * Holds one audit entry in JavaFX properties. In the code here, only getLog fills them,
     * writing through the private fields, and callers read them through plain getters without
     * property accessors.
     */
    public static class logItem {
        /**
         * Stays null when the server sent no timestamp or parsing failed, while the string fields
         * start out empty instead.
         */
        private final ObjectProperty<LocalDateTime> timestamp = new SimpleObjectProperty<>();
        private final StringProperty id = new SimpleStringProperty("");
        private final StringProperty operation = new SimpleStringProperty("");
        private final StringProperty detail = new SimpleStringProperty("");
        private final StringProperty memo = new SimpleStringProperty("");
        private final StringProperty connectInfo = new SimpleStringProperty("");

        public String getConnectInfo() {
            return connectInfo.get();
        }        
        
        public LocalDateTime getTimestamp() {
            return timestamp.get();
        }
        public String getId() {
            return id.get();
        }

        public String getOperation() {
            return operation.get();
        }
        public String getDetail() {
            return detail.get();
        }
        public String getMemo() {
            return memo.get();
        }
     
    }    
}
