/*
 * Re-exports string resource IDs from the generated R class as static ints: two app names, page
 * URLs, analytics page URLs and other texts. Each field holds only an ID; Resources.getString
 * turns it into the text.
 */
package app.common;

public abstract class StringRes {

    /**
     *
     *  package.generated_file_name.name;
     *  :: Usage :: app.common.StringRes.(사용_하는_생성된_변수_이름);
     */

    public static int appNameOme = com.pririza.ealimi.R.string.app_name_ome;
    /**
     * BadgeUtils reads this resource and compares it with "goe". A match sends
     * updateBadgeWithAccount to the BoardNewCount endpoint and makes updateBadgeFromServer return
     * without a request, so changing this value changes how badges are fetched.
     */
    public static int appNameGoe = com.pririza.ealimi.R.string.app_name_goe;

    /**
     * The URL fields hold resource IDs, not URLs. Passing one straight into a URL builds a string
     * from the number.
     */
    public static int logInUrl = com.pririza.ealimi.R.string.log_in_url;
    public static int mainUrl = com.pririza.ealimi.R.string.main_url;
    public static int analyticsLogInPageUrl = com.pririza.ealimi.R.string.analytics_log_in_page_url;              // 로그인 화면
    public static int analyticsChooseSchoolPageUrl = com.pririza.ealimi.R.string.analytics_choose_school_page_url;       // 학교 선택 화면
    public static int analyticsTomorrowWeeklyPageUrl = com.pririza.ealimi.R.string.analytics_tomorrow_weekly_page_url;
    public static int analyticsMainPageUrl = com.pririza.ealimi.R.string.analytics_main_page_url;                // 메인 게시판 화면
    public static int analyticsWallPageUrl = com.pririza.ealimi.R.string.analytics_wall_page_url;
    public static int analyticsGuidePageUrl = com.pririza.ealimi.R.string.analytics_guide_page_url;               // 가이드 페이지
    public static int analyticsMenuDeductPageUrl = com.pririza.ealimi.R.string.analytics_menu_deduct_page_url;
    public static int analyticsMoveForumPageUrl = com.pririza.ealimi.R.string.analytics_move_forum_page_url;          // 게시판 게시물 이동
    public static int analyticsAllMemoPageUrl = com.pririza.ealimi.R.string.analytics_all_memo_page_url;
    public static int analyticsPublicMemoPageUrl = com.pririza.ealimi.R.string.analytics_public_memo_page_url;
    public static int analyticsSettingPageUrl = com.pririza.ealimi.R.string.analytics_setting_page_url;             // 환경 설정 페이지
    public static int analyticsSettingPasswordPageUrl = com.pririza.ealimi.R.string.analytics_setting_password_page_url;    // 비밀번호 변경 페이지
    public static int analyticsSettingBgColorPageUrl = com.pririza.ealimi.R.string.analytics_setting_bgColor_page_url;     // 배경 및 알리미 색상 설정
    public static int analyticsSettingUiVersionPageUrl = com.pririza.ealimi.R.string.analytics_setting_ui_version_page_url;  // UI 버전 변경

    /**
     * Renaming a resource in XML renames its R field, so these references stop compiling until
     * they are updated to match.
     */
    public static int versionPath = com.pririza.ealimi.R.string.version_path;
    public static int title = com.pririza.ealimi.R.string.title;
    public static int positive = com.pririza.ealimi.R.string.positive;
    public static int negative = com.pririza.ealimi.R.string.negative;
    public static int channelId = com.pririza.ealimi.R.string.channel_id;
    public static int channelName = com.pririza.ealimi.R.string.channel_name;
    public static int summaryTitle = com.pririza.ealimi.R.string.summary_title;
    public static int summaryText = com.pririza.ealimi.R.string.summary_text;
    public static int summaryBigText = com.pririza.ealimi.R.string.summary_big_text;

}
