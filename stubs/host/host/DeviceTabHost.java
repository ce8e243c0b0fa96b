// Part of the Android device stand-in: the TabHost of a device. Robolectric's own TabHost shadow
// records the tabs but never builds their indicator views (the TabWidget stays empty), while the
// device runs Android's TabHost code, which adds one indicator view a tab. These shadows replace
// Robolectric's for TabHost and TabHost.TabSpec and intercept nothing, so Android's code runs.
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }
}
