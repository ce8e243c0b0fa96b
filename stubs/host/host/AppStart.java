// The app's start on this machine: Robolectric is the Android host. Run with
//   mvn test -Dtest=AppStart
// It starts the back-office stand-in, launches the app through Host, lets its own tasks and Locator
// run, then prints what MainActivity shows and saves a picture of it as target/main-screen.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.MainActivity;

import evnevel.com.R;

import java.io.FileOutputStream;

import backoffice.BackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.launch();
        Host.waitFor(() -> !BackOffice.calls("ws_posicion").isEmpty());
        main.onResume();
        Host.idle();
        System.out.println("Colaborador: " + text(main, R.id.textViewColab));
        System.out.println(text(main, R.id.textViewGrua));
        System.out.println("Gruista: " + text(main, R.id.textViewGruista));
        System.out.println("Barra de conexión: " + barColour(main.findViewById(R.id.mainBottomLayout)));
        View root = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("user.dir") + "/target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.stop();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String barColour(View bar) {
        Drawable d = bar.getBackground();
        int colour = d instanceof ColorDrawable ? ((ColorDrawable) d).getColor()
                : d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null ? ((GradientDrawable) d).getColor().getDefaultColor() : 0;
        return String.format("#%06X", colour & 0xFFFFFF);
    }
}
