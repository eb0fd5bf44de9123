/*
 * Re-exports four dimension resource IDs from the generated R class as static int fields, set when
 * the class is first loaded.
 */
package app.common;

public abstract class DimenRes {

	/**
     *
     *  package.generated_file_name.name;
     *  :: Usage :: app.common.DimenRes.(사용_하는_생성된_변수_이름);
     */

    public static int activityVerticalMargin   = com.pririza.ealimi.R.dimen.activity_vertical_margin;
    public static int fabMargin                = com.pririza.ealimi.R.dimen.fab_margin;
    public static int imageMargin              = com.pririza.ealimi.R.dimen.image_margin;
    public static int slidingpaneSlooperMargin = com.pririza.ealimi.R.dimen.slidingpane_slooper_margin;
}
