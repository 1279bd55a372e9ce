/*
 * Draws the weight graph onto a Recorder that keeps only the strings and path colours it receives.
 * The tests then check the labels, and that both the translucent red fill and the blue one appear.
 * People and weigh-ins are dated in days before now, so the goal line's value on a date can be
 * worked out by hand.
 */
package com.solrodex.weightrecord;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Graph: the weights over time, the goal line and the areas above and below it. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 86400000L;

	@Before
	public void setUp() {
		Phone.reset();
	}

	@Test
	public void drawerGraphDrawsTheWeightsAndTheAreasAboveAndBelowTheGoalLine() throws Exception {
		long now = System.currentTimeMillis();
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, now - 35 * DAY);
		WtDbAdapter db = Phone.db();
		Phone.weighIn(db, ann, 193, now - 21 * DAY, "");
		Phone.weighIn(db, ann, 194, now - 7 * DAY, "");
		Activity main = Phone.launch();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer entry 4 opens the graph.
		drawer.performItemClick(drawer.getChildAt(4), 4, 4);
		WeightGraph graph = Phone.open(main, WeightGraph.class);

		Recorder canvas = draw(graph);
		assertTrue(canvas.texts.toString(), canvas.texts.containsAll(List.of("200.0", "193.0", "194.0", "Date", "Weight", "(lb)")));

		// The weights fall on both sides of the goal line: 193 lb is under it at day 14 and 194 lb
		// over it at day 28, so both fills appear.
		assertTrue(canvas.fills.contains(Color.argb(100, 255, 0, 0)));
		assertTrue(canvas.fills.contains(Color.argb(100, 0, 0, 255)));
	}

	@Test
	public void aGoalAboveEveryWeightIsInsideTheScale() {
		long now = System.currentTimeMillis();
		// Ann goes from 150 toward a 170 goal over 10 weeks. Her weigh-in 28 days later is 4 weeks
		// in, and 150 + 20 × 4 / 10 = 158 is above every weight drawn.
		long ann = Phone.person("Ann", 5.5, 150, 170, 10, now - 35 * DAY);
		Phone.weighIn(Phone.db(), ann, 152, now - 7 * DAY, "");
		Recorder canvas = draw(Phone.start(WeightGraph.class, new Intent().putExtra("_id", ann)));
		// the goal line stands at 158 lb on the last weigh-in's date
		assertTrue(canvas.texts.toString(), canvas.texts.contains("158.0"));
	}

	@Test
	public void aCrossingBeforeTheSecondWeighInSplitsTheFill() {
		long now = System.currentTimeMillis();
		long ann = Phone.person("Ann", 5.5, 200, 180, 10, now - 35 * DAY);
		ContentValues p = Phone.db().fetchPersonData(ann);
		// Only the person row moves to 195. The Starting Weight record stays at 200, above the
		// line, and 185 two weeks later is below it, so the fill crosses between the first two
		// points.
		p.put("start_weight", 195.0);
		Phone.db().updatePerson(ann, p);
		Phone.weighIn(Phone.db(), ann, 185, now - 21 * DAY, "");
		Recorder canvas = draw(Phone.start(WeightGraph.class, new Intent().putExtra("_id", ann)));
		assertTrue(canvas.fills.contains(Color.argb(100, 255, 0, 0)));
		assertTrue(canvas.fills.contains(Color.argb(100, 0, 0, 255)));
	}

	/**
	 * Draws the first child of the content frame, the graph view, onto a fresh Recorder.
	 */
	private static Recorder draw(Activity graph) {
		Recorder canvas = new Recorder();
		((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0).draw(canvas);
		return canvas;
	}

	/** Keeps the text and the fill colours that the graph draws. */
	private static class Recorder extends Canvas {
		/**
		 * Every string passed to drawText, in order, duplicates kept.
		 */
		final List<String> texts = new ArrayList<>();
		/**
		 * The paint colour of every drawPath call.
		 */
		final Set<Integer> fills = new HashSet<>();

		Recorder() {
			// A real bitmap backs the canvas, so calls that are not overridden still have
			// somewhere to draw.
			super(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			fills.add(paint.getColor());
		}
	}
}
