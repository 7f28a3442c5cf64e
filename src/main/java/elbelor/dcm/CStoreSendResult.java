package elbelor.dcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.dcm4che3.data.UID;

/**
 * C-STORE 전송 결과 집계. 성공/실패 수를 누적하고, 실패를 사유별로 분류해 집계하며,
 * 치명적 실패를 따로 기록한다. 내부 동기화는 하지 않는다.
 */
public final class CStoreSendResult {

    /** 전송 결과 상태. */
    public enum Status { SUCCESS, PARTIAL, FAILED }

    /**
     * 실패 사유 분류. 단일 코드가 필요한 경로에서는 실패가 가장 많은 분류로
     * {@link #primaryCode()} 가 도출된다.
     */
    public enum FailureKind {
        /** PACS 가 해당 SOP Class 를 presentation context 로 거절. */
        REJECTED_SOP_CLASS(12),
        /** PACS 가 해당 SOP Class 는 수락했지만 파일의 Transfer Syntax 를 거절. */
        REJECTED_TRANSFER_SYNTAX(13),
        /** 로컬 DICOM 파일을 읽지 못함. */
        FILE_READ(6),
        /** 송신 타임아웃. */
        TIMEOUT(9),
        /** 연결 거부/끊김 등 송신 채널 장애. */
        NETWORK(10),
        /** DIMSE 프로토콜 단계 예외. */
        PROTOCOL(11),
        /** 분류되지 않은 송신 예외. */
        UNEXPECTED(8),
        /** C-STORE 응답이 failure/warning status 로 반환됨. */
        SERVER_STATUS(14),
        /** 송신은 했으나 응답이 오지 않음. */
        NO_RESPONSE(15),
        /** 상대 전송문법으로 트랜스코딩하지 못함. */
        TRANSCODE(16),
        /** 사용자가 전송을 중단해 남은 파일이 미전송됨. */
        CANCELLED(17);

        private final int code;

        FailureKind(int code) {
            this.code = code;
        }

        /** 분류마다 고유한 정수 코드. */
        public int code() {
            return code;
        }
    }

    /**
     * Clamped so a negative total counts as zero; a total of zero makes status() FAILED, and
     * isNothingToSend() tells that case apart from a fatal error.
     */
    private final int total;
    private int successCount;
    /** 실패를 분류별 → (사유 키: SOP Class UID 또는 status) → 건수로 집계. insertion order 유지. */
    private final Map<FailureKind, Map<String, Integer>> failures =
        new EnumMap<>(FailureKind.class);
    private int failureCount;
    /**
     * Zero means no fatal error was recorded, so every check against fatalCode treats 0 as absent.
     */
    private int fatalCode;
    private String fatalReason = "";
    private boolean cancelled;

    public CStoreSendResult(int total) {
        this.total = Math.max(0, total);
    }

    public void addSuccess() {
        successCount++;
    }

    /**
     * 개별 파일 전송 실패를 기록한다. {@code sopClassUid} 는 분류별 집계의 키로
     * 쓰여, 같은 키의 실패가 한 항목으로 묶인다. null 이면 빈 문자열로 집계한다.
     */
    public void addFailure(FailureKind kind, String sopClassUid) {
        // Null and empty UIDs share the "" entry, which sopClassName() turns back into an empty
        // name.
        failures.computeIfAbsent(kind, k -> new LinkedHashMap<>())
            .merge(sopClassUid == null ? "" : sopClassUid, 1, Integer::sum);
        failureCount++;
    }

    /**
     * 치명적 실패를 기록한다(중복 호출 시 최초 값 유지).
     */
    public void setFatal(int code, String reason) {
        // The first non-zero code wins. A call with code 0 stores nothing visible, so a later call
        // can still set the fatal error.
        if (fatalCode != 0) {
            return;
        }
        fatalCode = code;
        fatalReason = reason == null ? "" : reason;
    }

    public Status status() {
        // The checks run in this order so that an empty send never reports SUCCESS.
        if (total == 0) {
            return Status.FAILED;
        }
        // A fatal error with at least one success falls through and yields PARTIAL.
        if (fatalCode != 0 && successCount == 0) {
            return Status.FAILED;
        }
        // Files with no recorded failure still count as unsent. With total 5 and 4 successes, this
        // is PARTIAL even when no failures were recorded.
        if (getNotSentCount() == 0 && failureCount == 0) {
            return Status.SUCCESS;
        }
        return successCount > 0 ? Status.PARTIAL : Status.FAILED;
    }

    /** 전송하지 않은(total 대비 성공하지 못한) 파일 수. 실패와 미전송을 합친 수다. */
    public int getNotSentCount() {
        // Clamped because addSuccess() is not bounded by total. With total 3 and 4 successes, this
        // gives 0, not -1.
        return Math.max(0, total - successCount);
    }

    /**
     * presentation context 부재(매칭 불가) 송신 예외의 분류를 정한다. 파일을 읽을 수
     * 없었으면 파일 문제로, 메시지에 Transfer Syntax 가 언급되면 전송문법 거절로,
     * 그 밖에는 SOP Class 거절로 본다.
     */
    public static FailureKind classifyNoPresentationContext(String message, boolean unreadable) {
        if (unreadable) {
            return FailureKind.FILE_READ;
        }
        // The match is on message text only. A null message, or one without this phrase, is
        // classified as a SOP Class rejection.
        if (message != null && message.contains("with Transfer Syntax")) {
            return FailureKind.REJECTED_TRANSFER_SYNTAX;
        }
        return FailureKind.REJECTED_SOP_CLASS;
    }

    public int getTotal() {
        return total;
    }

    /** 사용자 중단 기록 — 남은 파일을 포기한 전송임을 뜻한다. */
    public void markCancelled() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** 전송할 파일이 없었는지. 치명적 오류와는 구분된다. */
    public boolean isNothingToSend() {
        return total == 0 && fatalCode == 0;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getFatalCode() {
        return fatalCode;
    }

    public String getFatalReason() {
        return fatalReason;
    }

    /** 분류별 실패 내역 스냅샷 — {@code FailureKind → (SOP Class UID or status → 건수)}. */
    public Map<FailureKind, Map<String, Integer>> getFailures() {
        Map<FailureKind, Map<String, Integer>> snap = new EnumMap<>(FailureKind.class);
        // Inner maps are copied, so later addFailure() calls do not show up in a snapshot already
        // returned.
        failures.forEach((k, v) -> snap.put(k, Collections.unmodifiableMap(new LinkedHashMap<>(v))));
        return Collections.unmodifiableMap(snap);
    }

    /**
     * 실패(및 치명적 사유)를 대표하는 단일 코드. 치명적 오류가 있으면 그 코드를,
     * 없으면 건수가 가장 많은 실패 분류의 코드를 반환한다. 실패가 없으면 0.
     */
    public int primaryCode() {
        if (fatalCode != 0) {
            return fatalCode;
        }
        FailureKind top = null;
        int topCount = -1;
        for (Map.Entry<FailureKind, Map<String, Integer>> e : failures.entrySet()) {
            int n = e.getValue().values().stream().mapToInt(Integer::intValue).sum();
            // The strict > keeps the earlier kind on a tie, in EnumMap (declaration) order. With 2
            // TIMEOUT and 2 NETWORK failures this returns 9.
            if (n > topCount) {
                topCount = n;
                top = e.getKey();
            }
        }
        return top == null ? 0 : top.code();
    }

    /**
     * SOP Class UID 의 사람이 읽는 이름. DCM4CHE UID 사전에서 해석하고, 사전에 없는
     * 클래스는 UID 자체를 돌려준다.
     */
    public static String sopClassName(String sopClassUid) {
        if (sopClassUid == null || sopClassUid.isEmpty()) {
            return "";
        }
        String name = UID.nameOf(sopClassUid);
        // An empty or "?" name falls back to the raw UID.
        return (name == null || name.isEmpty() || "?".equals(name)) ? sopClassUid : name;
    }

    /** 실패 분류별 메시지 키. */
    static String reasonKey(FailureKind kind) {
        // A switch expression over the enum must be exhaustive, so adding a FailureKind without a
        // case here does not compile.
        return switch (kind) {
            case REJECTED_SOP_CLASS -> "dicom.send.reason.rejectedSopClass";
            case REJECTED_TRANSFER_SYNTAX -> "dicom.send.reason.rejectedTransferSyntax";
            case FILE_READ -> "dicom.send.reason.fileRead";
            case TIMEOUT -> "dicom.send.reason.timeout";
            case NETWORK -> "dicom.send.reason.network";
            case PROTOCOL -> "dicom.send.reason.protocol";
            case UNEXPECTED -> "dicom.send.reason.unexpected";
            case SERVER_STATUS -> "dicom.send.reason.serverStatus";
            case NO_RESPONSE -> "dicom.send.reason.noResponse";
            case TRANSCODE -> "dicom.send.reason.transcode";
            case CANCELLED -> "dicom.send.reason.cancelled";
        };
    }

    /**
     * 치명적 사유와 실패 분류별 내역을 사람이 읽는 여러 줄 문자열로 만든다.
     * 메시지 번역은 {@code i18n} 으로 주입받는다.
     *
     * @param i18n {@code (메시지 키, 인자) → 번역 문자열}
     */
    public String describeFailures(
        BiFunction<String, Object[], String> i18n) {
        List<String> lines = new ArrayList<>();
        // The fatal reason goes first, and only when it is non-empty.
        if (fatalCode != 0 && !fatalReason.isEmpty()) {
            lines.add(fatalReason);
        }
        for (Map.Entry<FailureKind, Map<String, Integer>> e : failures.entrySet()) {
            FailureKind kind = e.getKey();
            if (kind == FailureKind.REJECTED_SOP_CLASS
                || kind == FailureKind.REJECTED_TRANSFER_SYNTAX) {
                // 거절은 SOP Class 별로 나눠 보여준다.
                for (Map.Entry<String, Integer> byClass : e.getValue().entrySet()) {
                    // The argument order (class name, count) must match the placeholders of the
                    // message.
                    lines.add(i18n.apply(reasonKey(kind),
                        new Object[]{sopClassName(byClass.getKey()), byClass.getValue()}));
                }
            } else if (kind == FailureKind.SERVER_STATUS) {
                // status 별로 나눠 보여준다.
                for (Map.Entry<String, Integer> byStatus : e.getValue().entrySet()) {
                    lines.add(i18n.apply(reasonKey(kind),
                        new Object[]{byStatus.getKey(), byStatus.getValue()}));
                }
            } else {
                // Other kinds become a single line carrying the count summed across all keys.
                int n = e.getValue().values().stream().mapToInt(Integer::intValue).sum();
                lines.add(i18n.apply(reasonKey(kind), new Object[]{n}));
            }
        }
        return String.join("\n", lines);
    }

    @Override
    public String toString() {
        return "CStoreSendResult{status=" + status()
            + ", total=" + total
            + ", success=" + successCount
            + ", failure=" + failureCount
            + ", failures=" + failures
            + ", fatal=" + fatalCode
            + (cancelled ? ", cancelled" : "")
            + "}";
    }
}
