package com.RalroFen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, presses the buttons named in -Dpresses (up, down, or a real-time wait
 * in ms; leave and back take the screen away and bring it back), prints the screen after each step
 * and saves target/screen.png. -Dwide=true gives a wider screen. Left out of the plain test run:
 * mvn -q test -Dtest=Launch -Dpresses=up,1500,up,800,up,down,down
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		if (Boolean.getBoolean("wide")) {
			RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		}
		ActivityController<? extends Activity> controller = Host.launch();
		Activity screen = controller.get();
		Host.settle();
		show(screen, "open");
		for (String step : System.getProperty("presses", "").split(",")) {
			if (step.equals("up") || step.equals("down")) {
				Host.press(screen.findViewById(step.equals("up") ? R.id.BtStartAndRecode : R.id.BtClearAnddPause));
			} else if (step.equals("leave")) {
				controller.pause().stop();
			} else if (step.equals("back")) {
				controller.restart().resume();
				Host.settle();
			} else if (!step.isEmpty()) {
				Host.waitReal(Long.parseLong(step));
			}
			show(screen, step);
		}
		View window = screen.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void show(Activity screen, String step) {
		StringBuilder line = new StringBuilder(String.format("%-5s| %s %s %s %s | [%s] [%s] | %s",
				step, Host.text(screen, R.id.TVShowTimeHour), Host.text(screen, R.id.TVShowTimeMinute),
				Host.text(screen, R.id.TVShowTimeSecond), Host.text(screen, R.id.TVShowTimeMilli),
				Host.text(screen, R.id.BtStartAndRecode), Host.text(screen, R.id.BtClearAnddPause),
				screen.findViewById(R.id.LVRecodedList).getLeft() > 0 ? "list beside the time" : "list below the time"));
		if (screen.findViewById(R.id.TVAnimTime).getVisibility() == View.VISIBLE) {
			line.append(" | TVAnimTime shows ").append(Host.text(screen, R.id.TVAnimTime));
		}
		Adapter rows = ((ListView) screen.findViewById(R.id.LVRecodedList)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
			if (!"00:00':00'':0".equals(row.get("Time"))) {
				line.append("\n       ").append(row.get("Num")).append(' ').append(row.get("Time"));
			}
		}
		System.out.println(line);
	}
}
