/*
 * Runs four small arcade games in a custom view and a sheet of Android controls, and turns one
 * ArcadeGame into drawings, button states and a score line. controls() must run first, because it
 * builds the spinner, text views and button area that start() and the tick loop write to. A tick
 * on the main thread advances the game about thirty times a second, saves a finished round once
 * through EconomyStore, and redraws. The tick starts when the window gains focus and stops when it
 * loses it. Drawing and touch share one letterboxed 800 by 500 logical board, rendered at half
 * resolution and scaled up without filtering.
 */
package com.renvavan.cozycompanions;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.UUID;

final class ArcadeView extends View
{
	private final Activity activity;
	private final EconomyStore store;
	private final Runnable changed;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Bitmap tokens;
	/**
	 * Offscreen scene at half the 800 by 500 board size; onDraw scales it up unfiltered, so the
	 * board looks pixelated.
	 */
	private final Bitmap scene = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
	private final Paint pixelPaint = new Paint();
	private ArcadeGame game;
	/**
	 * Set once by close(); after it the bitmaps are recycled, so ticking and drawing stop.
	 */
	private boolean closed;
	/**
	 * Keeps the tick loop from saving the same finished round again on every frame.
	 */
	private boolean saved;
	private long last;
	private boolean active;
	/**
	 * A new random id for each round, sent with every save attempt of that round.
	 */
	private String token = "";
	private Spinner choice;
	private TextView instruction;
	private TextView score;
	private TextView status;
	private LinearLayout inputs;
	private Button[] keys;

	ArcadeView(Activity parent, Runnable stateChanged) throws Exception
	{
		super(parent);
		activity = parent;
		changed = stateChanged;
		store = EconomyStore.get(parent);
		// The sprite sheet is read once here; if the asset is missing, the constructor throws.
		try (InputStream input = parent.getAssets().open("halloween/tokens.png"))
		{
			tokens = BitmapFactory.decodeStream(input);
		}
		pixelPaint.setFilterBitmap(false);
		setClickable(true);
		setContentDescription("Arcade board. Drag the basket in Candy Catch. Tap cards or lanterns, " +
				"or use the labeled controls below.");
	}

	LinearLayout controls()
	{
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(activity);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		int pad = SoftUi.dp(activity, 12);
		column.setPadding(pad, 0, pad, SoftUi.dp(activity, 16));
		scroll.addView(column);
		// The scrolling sheet takes 73% of the screen height, at most 650dp.
		float screenDp = activity.getResources().getDisplayMetrics().heightPixels /
				activity.getResources().getDisplayMetrics().density;
		// For example, a screen 800dp tall gives round(584) = 584dp, and a screen 1000dp tall
		// gives 730, capped to 650.
		int sheetDp = Math.min(650, Math.round(screenDp * 0.73F));
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(activity, sheetDp)));
		choice = new Spinner(activity);
		choice.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
				FestivalRules.GAME_NAMES));
		column.addView(choice);
		instruction = new TextView(activity);
		instruction.setText("Choose a game, then press Start. Candy is separate from Coins.");
		column.addView(instruction);
		// The board view adds itself to the column, so controls() can run only once; a second call
		// would give this view a second parent, which Android rejects.
		column.addView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SoftUi.dp(activity, 245)));
		score = new TextView(activity);
		column.addView(score);
		LinearLayout roundControls = new LinearLayout(activity);
		Button start = new Button(activity);
		Button bank = new Button(activity);
		start.setText("Start / play again");
		bank.setText("Save result");
		roundControls.addView(start, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		roundControls.addView(bank, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		column.addView(roundControls);
		start.setOnClickListener(view ->
		{
			// An unfinished round needs confirmation, because start() replaces both game and
			// token, and the old round can then never be saved.
			if (game != null && !game.Finished)
			{
				new AlertDialog.Builder(activity).setTitle("Start a new game?")
						.setMessage("This unfinished round will not earn Candy.")
						.setNegativeButton("Keep playing", null)
						.setPositiveButton("Start again", (dialog, which) -> start()).show();
			}
			else start();
		});
		bank.setOnClickListener(view ->
		{
			// Clearing saved lets this button retry after a failed save; if the store then returns
			// a negative amount, the status reads "Already saved."
			saved = false;
			saveResult();
		});
		status = new TextView(activity);
		status.setText("Finished rounds earn Candy for costumes. Closing early does not.");
		column.addView(status);
		inputs = new LinearLayout(activity);
		inputs.setOrientation(LinearLayout.VERTICAL);
		column.addView(inputs);
		return root;
	}

	private void start()
	{
		int index = choice.getSelectedItemPosition();
		// The seed is the low bits of nanoTime, masked so it is never negative.
		game = new ArcadeGame(index, (int) (System.nanoTime() & Integer.MAX_VALUE));
		saved = false;
		token = UUID.randomUUID().toString();
		instruction.setText(index == 3 ? "Rotate nine tiles to carry light from the left candle to "
				+ "the bottom-right lantern. No timer." : index == 0 ? "Drag the basket to catch "
				+ "sweets and stars. Avoid bats! 25 seconds or 3 bat bumps." : index == 1
				? "Find all six pairs. No timer—take your time." :
				"Watch the lanterns, then repeat their order. Three rounds.");
		status.setText("A finished round earns Candy.");
		inputs.removeAllViews();
		// Buttons for each game: Candy Catch gets 2 in one row, pairs gets 12 in rows of 4 (three
		// rows), the circuit gets 9 in rows of 3, and the lanterns get 4 in rows of 2. At i = 0, i
		// % columns is 0, so row is created before the first button is added.
		int count = index == 0 ? 2 : index == 1 ? 12 : index == 3 ? 9 : 4;
		int columns = index == 1 ? 4 : index == 3 ? 3 : 2;
		keys = new Button[count];
		LinearLayout row = null;
		for (int i = 0; i < count; i++)
		{
			if (i % columns == 0)
			{
				row = new LinearLayout(activity);
				inputs.addView(row);
			}
			Button key = new Button(activity);
			keys[i] = key;
			key.setText(index == 0 ? (i == 0 ? "Move left" : "Move right")
					: index == 1 ? "Card " + (i + 1)
					: index == 3 ? "Rotate tile " + (i + 1)
					: new String[]{"Pumpkin", "Moon", "Ghost", "Star"}[i]);
			key.setTextSize(12);
			row.addView(key, new LinearLayout.LayoutParams(0, SoftUi.dp(activity, 48), 1));
			final int chosen = i;
			key.setOnClickListener(view ->
			{
				if (game == null) return;
				// In Candy Catch the two buttons move the basket by a tenth of the board width;
				// the other games pass the button index to Choose.
				if (game.Id == 0) game.Move(game.Basket + (chosen == 0 ? -0.1 : 0.1));
				else game.Choose(chosen);
				invalidate();
			});
		}
		SoftUi.tune(inputs);
		invalidate();
	}

	private void saveResult()
	{
		// Only a finished round is saved, and only once until the Save button clears saved.
		if (game == null || !game.Finished || saved) return;
		// Set before the store call, so after an exception the tick loop does not retry on every
		// frame; the user must tap Save result.
		saved = true;
		try
		{
			long earned = store.completeGame(token, game.Id, game.Score);
			status.setText((game.Won ? "Lovely playing! " : "A little practice for next time. ")
					+ (earned < 0 ? "Already saved."
					: "+" + earned + " Candy · Wallet: " + store.snapshot().life.candy));
			changed.run();
		}
		catch (Exception exception)
		{
			status.setText("Couldn't save: " + exception.getMessage() + " Tap Save result to retry.");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) resume();
		else pause();
	}

	void close()
	{
		if (closed) return;
		closed = true;
		// The tick stops before the bitmaps are recycled, and onDraw returns early once closed is
		// set.
		pause();
		tokens.recycle();
		scene.recycle();
	}

	void pause()
	{
		active = false;
		handler.removeCallbacks(tick);
	}

	void resume()
	{
		// Without focus this does nothing; the next focus gain calls it again.
		if (!closed && hasWindowFocus())
		{
			active = true;
			last = SystemClock.uptimeMillis();
			// Any pending tick is removed first, so repeated resume calls still leave only one
			// loop running.
			handler.removeCallbacks(tick);
			handler.post(tick);
		}
	}

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if (!active || closed) return;
			long now = SystemClock.uptimeMillis();
			// Seconds since the last tick, never negative; resume resets last, so time spent
			// paused is not counted. For example, a 33 ms gap gives 0.033.
			double elapsed = Math.max(0D, (now - last) / 1000D);
			last = now;
			if (game != null)
			{
				game.Tick(elapsed);
				if (game.Finished && !saved) saveResult();
				score.setText((game.Id == 0
						? "Score " + game.Score + " · " + (int) Math.ceil(game.Remaining)
						+ " seconds · " + game.Hearts + " hearts"
						: game.Id == 3 ? "Candle Circuit · " + game.Moves + " rotations · "
						+ (game.Finished ? "Lantern lit" : "No timer")
						: game.Id == 1 ? game.Matches + " / 6 pairs · " + game.Moves + " turns"
						: game.Finished ? "Finished · " + game.Rounds + " / 3 rounds"
						: (game.State == 0 ? "Watch the lanterns…" :
						"Your turn: repeat the lights") + " · Round " + (game.Rounds + 1) + " / 3")
						+ " · Best: " + store.snapshot().life.gameBest[game.Id]);
				if (keys != null) for (int i = 0; i < keys.length; i++)
				{
					// Buttons are disabled once the round ends, in the lantern game unless State
					// is 1 (the player's turn), and for cards already matched.
					keys[i].setEnabled(!game.Finished && (game.Id != 2 || game.State == 1)
							&& (game.Id != 1 || !game.Matched[i]));
					if (game.Id == 1)
					{
						String label = game.Matched[i] || game.First == i || game.Second == i
								? new String[]{"Pumpkin", "Ghost", "Candy", "Bat", "Star", "Moon"}[game.Cards[i]]
								: "Card " + (i + 1);
						// Text is set only when it differs, so labels are not reset on every 33 ms
						// tick.
						if (!keys[i].getText().toString().equals(label)) keys[i].setText(label);
					}
				}
			}
			invalidate();
			// Reschedules itself every 33 ms, which is roughly 30 frames a second, until pause or
			// close.
			handler.postDelayed(this, 33);
		}
	};

	private void icon(Canvas canvas, int type, RectF target)
	{
		paint.setColor(Color.WHITE);
		// The sheet is a row of 256-pixel cells; for example, type 2 reads x 512 to 768.
		canvas.drawBitmap(tokens, new android.graphics.Rect(type * 256, 0, (type + 1) * 256, 256), target, paint);
	}

	private void text(Canvas canvas, String value, float x, float y, float size)
	{
		paint.setColor(SoftUi.INK);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(value, x, y, paint);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (closed) return;
		scene.eraseColor(Color.TRANSPARENT);
		Canvas art = new Canvas(scene);
		art.save();
		art.scale(.5F, .5F);
		render(art);
		art.restore();
		// Letterbox fit: a 1000 by 245 view gives scale = min(1.25, 0.49) = 0.49, so the board is
		// drawn 392 by 245 starting at x 304.
		float scale = Math.min(getWidth() / 800F, getHeight() / 500F);
		canvas.drawBitmap(scene, null, new RectF((getWidth() - 800F * scale) / 2F,
				(getHeight() - 500F * scale) / 2F,
				(getWidth() + 800F * scale) / 2F,
				(getHeight() + 500F * scale) / 2F), pixelPaint);
	}

	private void render(Canvas canvas)
	{
		canvas.save();
		// Antialiasing and filtering are off so that shapes keep hard edges in the half-size
		// scene.
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		paint.setColor(SoftUi.LILAC);
		canvas.drawRoundRect(new RectF(1, 1, 799, 499), 28, 28, paint);
		if (game == null)
		{
			text(canvas, "A little arcade, with them.", 400F, 230, 28);
			text(canvas, "Choose a game and press Start.", 400F, 280, 20);
			canvas.restore();
			return;
		}
		if (game.Id == 3)
		{
			for (int i = 0; i < 9; i++)
			{
				int column = i % 3;
				int row = i / 3;
				// Columns sit at x 120, 304 and 488, and rows at y 65, 190 and 315. The 160 by 105
				// tiles therefore leave 24-pixel gaps across and 20-pixel gaps down, which are the
				// lengths of the bridge lines below.
				float x = (float) (column * .23 + .15) * 800F;
				float y = (float) (row * .25 + .13) * 500F;
				float width = 160F;
				float height = 105F;
				paint.setColor(SoftUi.INPUT);
				canvas.drawRect(x, y, x + width, y + height, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setColor(SoftUi.SHADOW);
				canvas.drawRect(x, y, x + width, y + height, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(game.Lit[i] ? ((SoftUi.HALLOWEEN || SoftUi.DARK)
						? Color.rgb(245, 216, 137) : SoftUi.TITLE)
						: ((SoftUi.HALLOWEEN || SoftUi.DARK) ?
						Color.rgb(142, 106, 68) : SoftUi.MUTED));
				paint.setStrokeWidth(10);
				float centerX = x + width / 2;
				float centerY = y + height / 2;
				// Each bit of Tiles[i] is an open side of the tile, drawn as a stroke from the
				// centre: 1 up, 2 right, 4 down, 8 left.
				if ((game.Tiles[i] & 1) != 0) canvas.drawLine(centerX, centerY, centerX, y, paint);
				if ((game.Tiles[i] & 2) != 0) canvas.drawLine(centerX, centerY, x + width, centerY, paint);
				if ((game.Tiles[i] & 4) != 0) canvas.drawLine(centerX, centerY, centerX, y + height, paint);
				if ((game.Tiles[i] & 8) != 0) canvas.drawLine(centerX, centerY, x, centerY, paint);
				// Bridge the gap where the ends of neighbouring tiles meet.
				if (column < 2 && (game.Tiles[i] & 2) != 0
						&& (game.Tiles[i + 1] & 8) != 0)
					canvas.drawLine(x + width, centerY, x + width + 24, centerY, paint);
				if (row < 2 && (game.Tiles[i] & 4) != 0
						&& (game.Tiles[i + 3] & 1) != 0)
					canvas.drawLine(centerX, y + height, centerX, y + height + 20, paint);
				text(canvas, "" + (i + 1), x + 16, y + 24, 17);
			}
			// Origin candle and destination lantern.
			paint.setColor(Color.rgb(245, 216, 137));
			paint.setStrokeWidth(8);
			// The candle line at y 242 meets the left edge (x 120) of the middle-left tile at its
			// centre height. The lantern line starts at the right edge (x 648) of the bottom-right
			// tile, at its centre height of 367.
			canvas.drawLine(72F, 242F, 120F, 242F, paint);
			canvas.drawLine(648F, 367F, 714F, 367F, paint);
			paint.setColor(Color.rgb(245, 216, 137));
			canvas.drawRect(42, 231, 60, 264, paint);
			canvas.drawRect(31, 265, 71, 271, paint);
			android.graphics.Path flame = new android.graphics.Path();
			flame.moveTo(51, 207); flame.lineTo(42, 225); flame.lineTo(61, 225); flame.close();
			canvas.drawPath(flame, paint);
			canvas.drawRect(735, 357, 745, 384, paint);
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5);
			paint.setColor(Color.rgb(212, 175, 99)); canvas.drawRect(717, 341, 764, 396, paint);
			canvas.drawArc(new RectF(725, 322, 756, 352), 180, 180, false, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		else if (game.Id == 0)
		{
			// Drop positions are fractions of the board, scaled to 800 by 500, with a 46-pixel
			// icon centred on each.
			for (int i = 0; i < game.DropCount; i++)
			{
				ArcadeGame.Drop drop = game.Drops[i];
				if (!drop.Active) continue;
				// Drop type 2 uses sprite cell 3, type 1 uses cell 4, and any other type uses cell
				// 2.
				int type = drop.Type == 2 ? 3 : drop.Type == 1 ? 4 : 2;
				icon(canvas, type, new RectF((float) drop.X * 800F - 23,
						(float) drop.Y * 500F - 23,
						(float) drop.X * 800F + 23,
						(float) drop.Y * 500F + 23));
			}
			float basketCenter = (float) game.Basket * 800F;
			paint.setColor(Color.rgb(207, 150, 120));
			canvas.drawRoundRect(new RectF(basketCenter - 76, 437,
					basketCenter + 76, 489), 22, 22, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			canvas.drawArc(new RectF(basketCenter - 55, 399,
					basketCenter + 55, 478), 180, 180, false, paint);
			paint.setStyle(Paint.Style.FILL);
			text(canvas, "♡", basketCenter, 479, 30);
		}
		else
		{
			int count = game.Id == 1 ? 12 : 4;
			for (int i = 0; i < count; i++)
			{
				int perRow = game.Id == 1 ? 4 : 2;
				int row = i / perRow;
				int column = i % perRow;
				// The pairs game uses a 4 by 3 grid at x 64, 240, 416 and 592; the lantern game
				// uses a 2 by 2 grid of larger panels.
				float x = (float) (game.Id == 1 ? column * .22 + .08 : column * .37 + .16) * 800F;
				float y = (float) (game.Id == 1 ? row * .25 + .16 : row * .34 + .18) * 500F;
				float width = game.Id == 1 ? 144 : 240;
				float height = game.Id == 1 ? 100 : 135;
				paint.setColor((SoftUi.HALLOWEEN ? (game.Id == 1 ? (game.Matched[i]
						? Color.rgb(61, 54, 32) : Color.rgb(36, 27, 35))
						: (game.Flash == i ? Color.rgb(212, 175, 99) : Color.rgb(69, 35, 45)))
						: (game.Id == 1 ? (game.Matched[i] ? Color.rgb(217, 235, 222)
						: Color.rgb(255, 248, 238)) : (game.Flash == i ? Color.rgb(255, 220, 145)
						: Color.rgb(222, 192, 218)))));
				canvas.drawRoundRect(new RectF(x, y, x + width, y + height), 20, 20, paint);
				if (game.Id == 1)
				{
					// A card shows "?" unless it is matched or is one of the two cards currently
					// turned.
					if (!game.Matched[i] && game.First != i && game.Second != i)
						text(canvas, "?", x + width / 2, y + 64, 35);
					else icon(canvas, game.Cards[i], new RectF(x + 30, y + 8, x + width - 30, y + height - 8));
				}
				else icon(canvas, i == 0 ? 0 : i == 1 ? 5 : i == 2 ? 1 : 4,
						new RectF(x + 70, y + 14, x + 170, y + 114));
			}
		}
		if (game.Finished)
		{
			paint.setColor(SoftUi.SURFACE);
			canvas.drawRoundRect(new RectF(180, 180, 620, 280), 20, 20, paint);
			text(canvas, game.Won ? "A little victory!" : "Round finished", 400F, 245, 30);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns true even with no game, so the rest of the gesture still comes to this view.
		if (game == null) return true;
		float scale = Math.min(getWidth() / 800F, getHeight() / 500F);
		// The inverse of the mapping in onDraw: points on the board become fractions from 0 to 1.
		// For example, with scale 0.49 in a 1000-pixel-wide view, a touch at x 500 gives (500 -
		// 304) / 392 = 0.5.
		double gameX = (event.getX() - (getWidth() - 800F * scale) / 2) / (800F * scale);
		double gameY = (event.getY() - (getHeight() - 500F * scale) / 2) / (500F * scale);
		// Candy Catch follows every finger movement; the other games act only when the finger
		// lifts.
		if (game.Id == 0) game.Move(gameX);
		else if (event.getActionMasked() == MotionEvent.ACTION_UP) game.Click(gameX, gameY);
		// Calling performClick on lift lets accessibility services treat the tap as a click.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
		invalidate();
		return true;
	}

	@Override
	public boolean performClick()
	{
		super.performClick();
		return true;
	}
}
