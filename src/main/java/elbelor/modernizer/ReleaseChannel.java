package elbelor.modernizer;

/**
 * Release 채널 시스템을 정의하는 enum.
 * 정식 Release와 테스트 Release를 구분한다.
 */
public enum ReleaseChannel {
    /** 정식 Release 채널 */
    PRODUCTION("정식 Release", "mview_release"),
    /** 테스트 Release 채널 */
    TEST("테스트 Release", "mview_test");

    /** 채널 표시 이름 */
    private final String displayName;
    /** 채널별 경로 접미사 */
    private final String pathSegment;

    /**
     * ReleaseChannel 생성자.
     *
     * @param displayName 사용자에게 표시될 채널 이름
     * @param pathSegment 경로 구성 시 사용될 접미사
     */
    ReleaseChannel(String displayName, String pathSegment) {
        // Only the enum name, not the display name, is what ConfigMigrator stores.
        this.displayName = displayName;
        // Matches ConfigMigrator's FTP paths without the leading slash, e.g. mview_release for
        // /mview_release.
        this.pathSegment = pathSegment;
    }

    /** @return 사용자에게 표시될 채널 이름 */
    public String getDisplayName() {
        return displayName;
    }

    /** @return 채널별 경로 접미사 */
    public String getPathSegment() {
        return pathSegment;
    }
}
