package com.solvalix.photoshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.raldefen.android.fotolrcs.data.FreePositionDO;
import com.raldefen.android.fotolrcs.data.ModelPositionDO;
import com.raldefen.android.fotolrcs.data.PhotoPositionLoader;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class CollageRulesTest {

	@Test
	public void templatesParseForEveryPickCount() {
		Context ctx = RuntimeEnvironment.getApplication();
		PhotoPositionLoader loader = PhotoPositionLoader.getInstance();
		loader.reloadFreePosData(ctx);
		loader.reloadModelPosData(ctx);
		Map<Integer, List<FreePositionDO>> free = loader.getFreePosData(ctx);
		Map<Integer, List<ModelPositionDO>> model = loader.getModelPosData(ctx);
		for (int n = 2; n <= 10; n++) {
			assertTrue(free.get(n).size() >= 2 && model.get(n).size() >= 2);
			for (FreePositionDO fp : free.get(n))
				assertEquals(n, fp.getCells().size());
			for (ModelPositionDO mp : model.get(n))
				assertEquals(4, mp.getCells().get(n - 1).getPaths().get(0).getPoints().size());
		}
		// free_2_1.xml, first cell: origin (10,26) size 94x295 dip, rotate -0.08; xhdpi doubles it
		List<FreePositionDO> two = free.get(2);
		FreePositionDO.FreePosCell cell = two.get(two.get(0).getId().equals("102") ? 0 : 1).getCells().get(0);
		assertEquals(new RectF(20, 52, 208, 642), cell.getFrame());
		assertEquals(-0.08, cell.getAngle(), 1e-9);
	}
}
