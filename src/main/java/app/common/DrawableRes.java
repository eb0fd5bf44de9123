/*
 * Re-exports drawable resource IDs from the generated R class as static int fields. The last two
 * fields hold view IDs instead.
 */
package app.common;

public abstract class DrawableRes {

	/**
     *
     *  package.R.generated_file_name.name;
     *  :: Usage :: app.common.DrawableRes.(사용_하는_생성된_변수_이름);
     */

    public static int icCircleGrey = com.pririza.ealimi.R.drawable.ic_circle_grey;
    public static int icCircleRed = com.pririza.ealimi.R.drawable.ic_circle_red;
    public static int icCircleGreen = com.pririza.ealimi.R.drawable.ic_circle_green;
    public static int icCircleCyan = com.pririza.ealimi.R.drawable.ic_circle_cyan;
    public static int icSplash125pImg = com.pririza.ealimi.R.drawable.ic_splash_1_25p_img;
    public static int icSplashLogoImg = com.pririza.ealimi.R.drawable.ic_splash_logo_img;
    public static int icTriangleWhite = com.pririza.ealimi.R.drawable.ic_triangle_white;
    public static int icSidebarLine = com.pririza.ealimi.R.drawable.ic_sidebar_line;
    public static int icSidebarCircle = com.pririza.ealimi.R.drawable.ic_sidebar_circle;
    public static int icSplashLogoTitle = com.pririza.ealimi.R.drawable.ic_splash_logo_title;
    /**
     * These two come from R.id, not R.drawable. They identify views in a layout for findViewById
     * and cannot be used to load a drawable.
     */
    public static int text_message = com.pririza.ealimi.R.id.text_message;
    public static int button_open = com.pririza.ealimi.R.id.button_open;

}
