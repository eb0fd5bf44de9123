/*
 * Re-exports five layout resource IDs from the generated R class as static ints. The fields are
 * not final, so any code can reassign them at run time.
 */
package app.common;

public abstract class LayoutRes {

    /**
     *
     *  package.R.generated_file_name.name;
     *  :: Usage :: app.common.LayoutRes.(사용_하는_생성된_변수_이름);
     */

    public static int appBarMainDefault = com.pririza.ealimi.R.layout.app_bar_main_default;
    public static int contentMainType1 = com.pririza.ealimi.R.layout.content_main_type1;
    public static int contentMainType2 = com.pririza.ealimi.R.layout.content_main_type2;
    public static int contentMainType3 = com.pririza.ealimi.R.layout.content_main_type3;
    public static int popup_download_complete = com.pririza.ealimi.R.layout.popup_download_complete;

}
