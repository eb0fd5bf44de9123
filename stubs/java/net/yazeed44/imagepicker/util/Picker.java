// Stand-in for the image picker library's listener type: the library is not served by any registry here.
package net.yazeed44.imagepicker.util;

import java.util.ArrayList;

public class Picker {
    public interface PickListener {
        void onPickedSuccessfully(ArrayList images);

        void onCancel();
    }
}
