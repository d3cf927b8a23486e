package com.renberia.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.renberia.graphics.Image3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageView3DTest
{
	ImageView3D newView(int inWidth, int inHeight, int inLayout)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView3D view = new ImageView3D(activity);
		activity.setContentView(view);
		view.setInputFormat(inWidth, inHeight, inLayout, 1.0, false, false, false, Image3D.QUALITY_BEST);
		return view;
	}

	void drawFrames(ImageView3D inView, int inCount)
	{
		inView.onSurfaceCreated(null, null);
		inView.onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < inCount; i++)
			inView.onDrawFrame(null);
	}

	/** The render lines the native-layer stand-in logged. */
	static List<String> renders()
	{
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("renberia_sdk"))
			if (item.msg.startsWith("render "))
				lines.add(item.msg);
		return lines;
	}

	@Test
	public void fillViewFillsTheNarrowerAxis()
	{
		// 1920x1080 LR is 960 wide: in 800x480 x fills the view and y goes past it
		ImageView3D view = newView(1920, 1080, Image3D.LAYOUT_LR);
		view.setFillView();
		drawFrames(view, 1);
		assertArrayEquals(new float[] { -1, -1.875f, 1, -1.875f, 1, 1.875f, -1, 1.875f }, view.mPositions, 1e-4f);
		assertEquals(1, renders().size());
	}

	@Test
	public void firstInterlacedFrameIsRenderedWithTheMask()
	{
		ImageView3D view = newView(1920, 1080, Image3D.LAYOUT_LR);
		view.force3DMode(2);
		drawFrames(view, 2);
		List<String> renders = renders();
		assertEquals(2, renders.size());
		String mask = renders.get(0).substring(renders.get(0).lastIndexOf(" mask="));
		assertNotEquals(" mask=0", mask);
		assertEquals(mask, renders.get(1).substring(renders.get(1).lastIndexOf(" mask=")));
	}
}
