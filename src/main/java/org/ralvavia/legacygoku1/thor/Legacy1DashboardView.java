/*
 * Draws a fixed 1240×1080 dashboard scaled into the view: a home page with stats and four section
 * buttons, three scrolling card lists, and a pannable, zoomable zone map. A refresh task on the
 * main looper polls Legacy1Native every 100 ms for an int snapshot, name tables and map pixels,
 * stores them in fields and invalidates. onDraw and the touch handlers read that data through
 * value(), so they always see the latest snapshot. onDraw computes scale and origin, and touch
 * handling reuses them to turn screen points into design coordinates. Card taps can call back into
 * Legacy1Native to equip an attack or consume an inventory category.
 */
package org.ralvavia.legacygoku1.thor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every handler and Runnable here runs on the main looper, so the fields below are not touched
 * concurrently by refresh, onDraw and onTouchEvent; pressLoaded is volatile because the SoundPool
 * load listener sets it.
 */
public final class Legacy1DashboardView extends View {

    private static final String TAG = "LEGACY1_LOWER";

    /**
     * Design-space size: every RectF, coordinate and font size below is in these units and is
     * scaled to the view in onDraw.
     */
    private static final float WIDTH = 1240f;
    private static final float HEIGHT = 1080f;

    /**
     * One row per language, with the same column layout in each: 0–5 stat labels, 6–9 section
     * titles (section n uses column n + 6), 10 back, 11 the waiting message, 12 empty list, 15
     * selected marker, 20/21 journal status, 22 map unavailable.
     */
    private static final String[][] WORDS = {
        {"Level", "Experience", "Next level", "HP", "Ki", "Time",
         "Quests", "Inventory", "Attacks", "Map", "Back",
         "Waiting for Goku", "No entries", "Area", "Position", "Selected", "Locked", "Available", "Previous", "Next", "Completed", "In progress", "Not available",
         "Life", "Energy", "Flight", "Melee", "Ki blast", "Solar Flare", "Kamehameha"},
        {"Niveau", "Expérience", "Niveau suivant", "PV", "Ki", "Temps",
         "Missions", "Inventaire", "Attaques", "Carte", "Retour",
         "En attente de Goku", "Aucune entrée", "Zone", "Position", "Sélection", "Verrouillé", "Disponible", "Précédent", "Suivant", "Terminée", "En cours", "Indisponible",
         "Vie", "Énergie", "Vol", "Corps à corps", "Boule de ki", "Morsure du soleil", "Kamehameha"},
        {"Level", "Erfahrung", "Nächstes Level", "LP", "Ki", "Zeit",
         "Missionen", "Inventar", "Angriffe", "Karte", "Zurück",
         "Warte auf Goku", "Keine Einträge", "Gebiet", "Position", "Ausgewählt", "Gesperrt", "Verfügbar", "Zurück", "Weiter", "Abgeschlossen", "Aktiv", "Nicht verfügbar",
         "Leben", "Energie", "Fliegen", "Nahkampf", "Ki-Strahl", "Sonnenattacke", "Kamehameha"},
        {"Nivel", "Experiencia", "Al sig. nivel", "PD", "Ki", "Tiempo",
         "Misiones", "Inventario", "Ataques", "Mapa", "Volver",
         "Esperando a Goku", "Sin entradas", "Zona", "Posición", "Seleccionado", "Bloqueado", "Disponible", "Anterior", "Siguiente", "Completada", "En curso", "No disponible",
         "Vida", "Energía", "Vuelo", "Cuerpo a cuerpo", "Ráfaga de ki", "Destello solar", "Kamehameha"},
        {"Livello", "Esperienza", "Prossimo livello", "PV", "Ki", "Tempo",
         "Missioni", "Inventario", "Attacchi", "Mappa", "Indietro",
         "In attesa di Goku", "Nessuna voce", "Area", "Posizione", "Selezionato", "Bloccato", "Disponibile", "Precedente", "Successivo", "Completata", "In corso", "Non disponibile",
         "Vita", "Energia", "Volo", "Corpo a corpo", "Sfera di ki", "Colpo del sole", "Kamehameha"}
    };
    // Maps the game's language index to the matching row of WORDS.
    private static final int[] LANGUAGE_LINE = {0, 1, 2, 4, 3};

    /**
     * Order matches section indices 0–3, so a hit on HOME[i] makes target() return i, which
     * navigates to section i.
     */
    private static final RectF[] HOME = {
        new RectF(58, 510, 399, 718), new RectF(414, 510, 741, 718),
        new RectF(58, 739, 399, 970), new RectF(414, 739, 741, 970)
    };
    /**
     * BACK is only hit-tested while a section is open, so its overlap with the lower HOME buttons
     * never matters.
     */
    private static final RectF BACK = new RectF(58, 898, 399, 992);
    private static final float CARD_LEFT = 85, CARD_RIGHT = 1153, CARD_TOP = 236, CARD_BOTTOM = 854;
    /**
     * CARD_STEP exceeds CARD_HEIGHT by 9, leaving a gap between cards where target() reports no
     * card.
     */
    private static final float CARD_HEIGHT = 92f, CARD_STEP = 101f;
    private static final float BUTTON_SIDE_MARGIN = 32f;
    private static final float CONTENT_FONT = 30f;

    private final Bitmap template;
    private final Bitmap sectionTemplate;
    private final Bitmap loadingImage;
    private final Typeface font;
    private final Paint paint = new Paint();
    private final Paint bitmapPaint = new Paint();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SoundPool sounds; private int pressSound; private volatile boolean pressLoaded;

    /**
     * Sentinels: section -1 is home; pendingSection -2 means nothing queued and -1 means return
     * home; held -1 is nothing, 0–3 a home button, 10 back, 100 + i card i; pointer -1 means no
     * tracked finger.
     */
    private int language, section = -1, pendingSection = -2, held = -1, pointer = -1;
    private float scale = 1, originX, originY;
    private boolean attached;
    private int[] state = new int[0];
    private String[] journalNames = new String[0];
    private String[] itemNames = new String[0];
    /**
     * One selected key per list section 0–2; slot 2 mirrors the equipped attack taken from the
     * snapshot rather than only the last tap.
     */
    private final int[] selectedKeys = {-1, -1, -1};
    private int armedHerbCategory = -1;
    private boolean dragging;
    private boolean downInList;
    /**
     * Per-section scroll distance in design units; navigate resets the entered section to 0 and
     * clampedScroll keeps it within range.
     */
    private final float[] scrollOffset = new float[3];
    private float downY;
    private float startScrollOffset;

    private long nextNamesPoll;
    private boolean hasShownGoku;
    private long lastStateReportMs;
    private boolean missingNativeLogged;

    /**
     * mapFocusX/Y are fractions 0..1 of the map's width and height that are centred in the map
     * area when not following the player; mapZoom stays between 1 and 5.
     */
    private float mapZoom = 1f, mapFocusX = .5f, mapFocusY = .5f, mapDownX, mapDownY, mapTouchX, mapTouchY, mapPinchDistance;
    private boolean mapTouchActive, mapGestureMoved, mapFollow = true;
    private long mapLastTapTime;
    private float mapLastTapX, mapLastTapY;
    private int mapLastScene = -1;
    private Bitmap zoneMap;
    private int zoneWorldW, zoneWorldH;
    private long lastMapAttempt;
    private int zoneDescriptor = -1;
    private long lastXYDiagnosticMs;

    private int lastTarget = -1; private long pulseUntil;
    /**
     * Runs 120 ms after a button press, which leaves time for the pressed look; clearing
     * pendingSection re-enables target(), which refuses all hits while a navigation is queued.
     */
    private final Runnable navigate = () -> { section = pendingSection; pendingSection = -2; if (section >= 0 && section < scrollOffset.length) scrollOffset[section] = 0f; held = -1; pulseUntil = 0; invalidate(); };
    /**
     * Polls state, reschedules itself 100 ms after each run and stops once detached, because
     * onDetachedFromWindow clears attached and removes queued callbacks.
     */
    private final Runnable refresh = new Runnable() { public void run() { if (!attached) return;
        try {
        int[] snapshot = Legacy1Native.readState();
        long nowDiagnostic = SystemClock.uptimeMillis();
        if (nowDiagnostic - lastStateReportMs >= 2000L) {
            lastStateReportMs = nowDiagnostic;
            Log.i(TAG, "STATE_DIAG len=" + (snapshot == null ? -1 : snapshot.length)
                    + " valid=" + (snapshot != null && snapshot.length > 1 ? snapshot[1] : -1)
                    + " lang=" + (snapshot != null && snapshot.length > 2 ? snapshot[2] : -1)
                    + " lvl=" + (snapshot != null && snapshot.length > 4 ? snapshot[4] : -1));
        }
        // Snapshots shorter than 127 or with index 0 not equal to 1 empty the state, after which
        // value() returns -1 everywhere and the UI shows dashes.
        if (snapshot == null || snapshot.length < 127 || snapshot[0] != 1) { state = new int[0]; }
        else {
            state = snapshot;
            int equippedAttack = snapshot[115];
            // Index 115 becomes the selected attack only if it is 0–2 and its availability flag at
            // 215 + n equals 1; otherwise the selection is cleared.
            selectedKeys[2] = equippedAttack >= 0 && equippedAttack < 3 && snapshot.length > 215 + equippedAttack && snapshot[215 + equippedAttack] == 1 ? equippedAttack : -1;
            // The HP, ki and inventory summary is only logged when it differs from the previous
            // one, so a steady state doesn't log every 100 ms.
            if (snapshot.length >= 224 && snapshot[1] == 1) {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < 34; i++) {
                    int quantity = snapshot[80 + i];
                    if (quantity > 0) items.append(i).append("x").append(quantity).append(" ");
                }
                String trace = "HP=" + snapshot[7] + "/" + snapshot[8]
                        + " KI=" + snapshot[9] + "/" + snapshot[10]
                        + " ITEMS={" + items + "}";
                if (!trace.equals(lastItemTrace)) {
                    Log.i("LEGACY1_ITEM_TRACE", trace);
                    lastItemTrace = trace;
                }
            }
            // The scene id comes from index 12 only when index 19 is 1, otherwise -1; any change
            // resets zoom, focus and follow mode so a new zone opens centred on the player.
            int mapScene = snapshot[19] == 1 ? snapshot[12] : -1;
            if (mapScene != mapLastScene) { mapLastScene = mapScene; mapZoom = 1f; mapFollow = true; mapFocusX = mapFocusY = .5f; mapTouchActive = false; mapLastTapTime = 0; Log.i("LEGACY1_MAP", "Cambio de escenario: " + Integer.toHexString(mapScene)); }
            // hasShownGoku is a latch: once a valid state with positive index 4 and index 8
            // arrives, the loading screen is never drawn again.
            if (snapshot[1] == 1 && snapshot[4] > 0 && snapshot[8] > 0) hasShownGoku = true;
            // The cached map is dropped as soon as its descriptor stops matching index 12 or the
            // map flag at 19 turns off.
            if (zoneDescriptor != snapshot[12] || snapshot[19] != 1) { zoneMap = null; zoneDescriptor = -1; }
            // Map fetches only happen while the map section is open and are throttled to one per
            // 500 ms. The array holds width, height, world width, world height, then width×height
            // ARGB pixels, e.g. 200×100 needs at least 20004 ints. The long arithmetic keeps that
            // length check from overflowing.
            if (section == 3 && snapshot[19] == 1 && snapshot[12] > 0 && snapshot[16] == snapshot[12] && zoneMap == null && SystemClock.uptimeMillis() - lastMapAttempt >= 500L) { lastMapAttempt = SystemClock.uptimeMillis(); int[] map = Legacy1Native.readMap(); if (map != null && map.length >= 4 && map[0] > 0 && map[1] > 0 && map[0] <= 512 && map[1] <= 512 && map[2] > 0 && map[3] > 0 && map.length >= 4L + (long) map[0] * map[1]) { int[] pixels = new int[map[0] * map[1]]; System.arraycopy(map, 4, pixels, 0, pixels.length); zoneMap = Bitmap.createBitmap(pixels, map[0], map[1], Bitmap.Config.ARGB_8888); zoneWorldW = map[2]; zoneWorldH = map[3]; zoneDescriptor = snapshot[12]; Log.i("LEGACY1_MAP", "Mapa cargado " + map[0] + "x" + map[1] + " mundo=" + zoneWorldW + "x" + zoneWorldH); } }
            nowDiagnostic = SystemClock.uptimeMillis();
            // Once a second, logs 46 low 16-bit values from indices 32–77, each labelled with its
            // byte offset (0, 2, 4 …) in hex.
            if (snapshot[19] == 1 && nowDiagnostic - lastXYDiagnosticMs >= 1000L) {
                lastXYDiagnosticMs = nowDiagnostic;
                StringBuilder fields = new StringBuilder();
                for (int i = 0; i < 46; i++) {
                    fields.append(String.format(Locale.ROOT, "%02X:%04X ", i * 2, snapshot[32 + i] & 0xffff));
                }
                Log.i("LEGACY1_XY", String.format(Locale.ROOT,
                        "desc=%08X actor=%08X usaXY=%d,%d cam=%d,%d,%d,%d pages=%d,%d fields=%s",
                        snapshot[21], snapshot[20], snapshot[22], snapshot[23],
                        snapshot[24], snapshot[25], snapshot[26], snapshot[27],
                        snapshot[28], snapshot[29], fields));
            }
            // On a language change the name tables and attack selection are cleared and
            // nextNamesPoll is zeroed, so names in the new language are fetched on this same tick.
            if (snapshot[2] >= 0 && snapshot[2] < 5 && snapshot[2] != language) { language = snapshot[2]; journalNames = itemNames = new String[0]; selectedKeys[2] = -1; nextNamesPoll = 0; }
            if (selectedKeys[2] >= 0 && (snapshot.length <= 215 + selectedKeys[2] || snapshot[215 + selectedKeys[2]] != 1)) selectedKeys[2] = -1;
            long now = SystemClock.uptimeMillis();
            // Names are polled at most once a second; a result with the wrong length (not 75
            // journal or 32 item names) is ignored and the previous names stay.
            if (snapshot.length >= 224 && snapshot[1] == 1 && now >= nextNamesPoll) { String[] readJournal = Legacy1Native.readJournal(); String[] readItems = Legacy1Native.readInventoryNames(); if (readJournal != null && readJournal.length == 75) journalNames = readJournal; if (readItems != null && readItems.length == 32) itemNames = readItems; nextNamesPoll = now + 1000L; }
        }
        } catch (UnsatisfiedLinkError ex) { state = new int[0]; if (!missingNativeLogged) { Log.i(TAG, "STATE_DIAG native call unavailable: " + ex); missingNativeLogged = true; } }
        // Rescheduling also follows a failed native call, so polling keeps retrying every 100 ms
        // while missingNativeLogged keeps the failure to one log line.
        invalidate(); handler.postDelayed(this, 100); }};

    /**
     * Drawables are looked up by name at runtime; inScaled = false keeps their pixel size so that
     * they can be stretched onto the design rectangle with filtering off.
     */
    public Legacy1DashboardView(Context context) {
        super(context);
        int id = context.getResources().getIdentifier("legacy1_lower_template", "drawable", context.getPackageName());
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options(); bitmapOptions.inScaled = false;
        template = BitmapFactory.decodeResource(context.getResources(), id, bitmapOptions);
        id = context.getResources().getIdentifier("legacy1_section_template", "drawable", context.getPackageName());
        sectionTemplate = BitmapFactory.decodeResource(context.getResources(), id, bitmapOptions);
        id = context.getResources().getIdentifier("legacy1_loading", "drawable", context.getPackageName());
        loadingImage = id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id, bitmapOptions);
        Typeface loadedFont = Typeface.MONOSPACE;
        // If the pixel font asset can't be loaded, the monospace typeface is used instead.
        try { loadedFont = Typeface.createFromAsset(context.getAssets(), "legacy1_pixel.ttf"); } catch (RuntimeException ignored) { }
        font = loadedFont;
        bitmapPaint.setFilterBitmap(false);
        bitmapPaint.setAntiAlias(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setBackgroundColor(0xff000000);
        setSoundEffectsEnabled(false);
        setContentDescription("Legacy of Goku");
    }

    /**
     * LANGUAGE_LINE turns the game's language index into a WORDS row; language is only assigned
     * values 0–4, so the lookup stays in range.
     */
    private String word(int index) { return WORDS[LANGUAGE_LINE[language]][index]; }
    /**
     * Returns -1 when the index is past the end or the validity flag at index 1 is 0; with empty
     * state the length test short-circuits before state[1] is read.
     */
    private int value(int index) { return state.length <= index || state[1] == 0 ? -1 : state[index]; }
    private String number(int index) { int v = value(index); return v < 0 ? "—" : Integer.toString(v); }
    /**
     * Index 11 is seconds, e.g. 3725 gives 3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5, so
     * "01:02:05".
     */
    private String time() { int s = value(11); return s < 0 ? "—:—:—" : String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

    /**
     * A fresh SoundPool is built on every attach because detach releases it; polling starts right
     * away with handler.post.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        sounds = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // pressLoaded is only set once the press sample finishes loading successfully, so taps
        // before that stay silent instead of playing an unloaded id.
        sounds.setOnLoadCompleteListener((pool, id, status) -> { if (status == 0 && id == pressSound) pressLoaded = true; });
        int soundId = getResources().getIdentifier("legacy1_touch", "raw", getContext().getPackageName());
        if (soundId != 0) pressSound = sounds.load(getContext(), soundId, 1);
        handler.post(refresh);
    }

    /**
     * Removing every callback also drops a queued navigate, so pendingSection is reset to -2 here
     * or target() would keep refusing taps after reattach.
     */
    @Override protected void onDetachedFromWindow() {
        attached = false;
        handler.removeCallbacksAndMessages(null);
        if (sounds != null) { sounds.release(); sounds = null; }
        pressLoaded = false;
        pointer = -1; held = -1; pendingSection = -2;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Letterboxed uniform fit: a 1240×1280 view gives scale min(1, 1.185) = 1 and originY
        // (1280 − 1080)/2 = 100; touch handlers reuse these values until the next draw.
        scale = Math.min(getWidth() / WIDTH, getHeight() / HEIGHT);
        originX = (getWidth() - WIDTH * scale) / 2f;
        originY = (getHeight() - HEIGHT * scale) / 2f;

        canvas.save(); canvas.translate(originX, originY); canvas.scale(scale, scale);
        // Loading screen: the dots count is uptime/400 % 4, so 0–3 dots cycling every 1.6 s; the
        // text is drawn as a dark stroke and then a shadowed fill, both centred at (620, 540).
        if (!hasShownGoku && loadingImage != null) { canvas.drawBitmap(loadingImage, null, new RectF(0, 0, WIDTH, HEIGHT), bitmapPaint); String loading = ((language == 4) ? "CARGANDO" : (language == 3) ? "CARICAMENTO" : (language == 2) ? "LADEN" : (language == 1) ? "CHARGEMENT" : "LOADING") + "...".substring(0, (int) (SystemClock.uptimeMillis() / 400L % 4)); Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG); overlay.setTypeface(font); overlay.setTextSize(40f); overlay.setTextAlign(Paint.Align.CENTER); overlay.setStrokeWidth(5f); overlay.setStrokeJoin(Paint.Join.ROUND); overlay.setStyle(Paint.Style.STROKE); overlay.setColor(Color.rgb(13, 25, 75)); float baseline = 540f - (overlay.ascent() + overlay.descent()) / 2f; canvas.drawText(loading, 620f, baseline, overlay); overlay.setStyle(Paint.Style.FILL); overlay.setColor(Color.rgb(255, 237, 156)); overlay.setShadowLayer(5f, 2f, 3f, Color.BLACK); canvas.drawText(loading, 620f, baseline, overlay); canvas.restore(); return; }
        // The home page and the section pages use different background bitmaps; a missing one is
        // simply not drawn.
        Bitmap activeTemplate = section < 0 ? template : sectionTemplate;
        if (activeTemplate != null) canvas.drawBitmap(activeTemplate, null, new RectF(0, 0, WIDTH, HEIGHT), bitmapPaint);

        if (section < 0) {
            drawStats(canvas); drawGoku(canvas);
            float buttonSize = uniformHomeButtonFontSize();
            for (int i = 0; i < 4; i++) button(canvas, HOME[i], word(i + 6), i, buttonSize);
        } else {
            text(canvas, word(section + 6), 105, 163, 49.300003f, 1030, false);
            if (section == 3) drawZoneMap(canvas); else drawSectionEntries(canvas);
            button(canvas, BACK, word(10), 10, 43f);
        }
        canvas.restore();
    }

    /**
     * With BACK.top at 898 the bottom is min(930, 880) = 880, giving the area (70, 220)–(1170,
     * 880); the 350 check guards against a BACK moved too high.
     */
    private RectF mapArea() { float bottom = Math.min(930f, BACK.top - 18f); if (bottom < 350f) bottom = 930f; return new RectF(70f, 220f, 1170f, bottom); }
    private static float mapClamp(float value) { return Math.max(0f, Math.min(1f, value)); }

    /**
     * Scales the map to fit the area, multiplies by mapZoom and centres on either the player
     * (follow mode) or mapFocus, then draws the player marker.
     */
    private void drawZoneMap(Canvas canvas) {
        RectF area = mapArea();
        if (zoneMap == null || zoneWorldW <= 0 || zoneWorldH <= 0) { text(canvas, word(22), area.left + 35f, area.centerY(), 40f, area.width() - 70f, false); return; }
        // Example: a 256×128 map in a 1100×660 area gets fit = min(4.297, 5.156) = 4.297, so it
        // fills the width.
        float fit = Math.min(area.width() / zoneMap.getWidth(), area.height() / zoneMap.getHeight());
        float mapW = zoneMap.getWidth() * fit * mapZoom, mapH = zoneMap.getHeight() * fit * mapZoom;
        int x = value(13), y = value(14);
        boolean hasPlayer = x >= 0 && y >= 0 && x < zoneWorldW && y < zoneWorldH;
        float focusX = mapFollow && hasPlayer ? x / (float) zoneWorldW : mapFocusX;
        float focusY = mapFollow && hasPlayer ? y / (float) zoneWorldH : mapFocusY;
        float left = area.centerX() - focusX * mapW, top = area.centerY() - focusY * mapH;
        // A map smaller than the area is centred; a larger one is clamped so its edges never pull
        // inside the area and leave empty space.
        left = mapW <= area.width() ? area.centerX() - mapW / 2f : Math.max(area.right - mapW, Math.min(area.left, left));
        top = mapH <= area.height() ? area.centerY() - mapH / 2f : Math.max(area.bottom - mapH, Math.min(area.top, top));
        RectF dest = new RectF(left, top, left + mapW, top + mapH);
        canvas.save(); canvas.clipRect(area); canvas.drawBitmap(zoneMap, null, dest, bitmapPaint);
        if (hasPlayer) {
            // The player's world position is scaled to the drawn map size, so the marker follows
            // zoom and pan.
            float px = dest.left + x * mapW / zoneWorldW, py = dest.top + y * mapH / zoneWorldH;
            paint.reset(); paint.setAntiAlias(true); paint.setColor(0xff061426); canvas.drawCircle(px, py, 20f, paint);
            paint.setColor(Color.WHITE); canvas.drawCircle(px, py, 15f, paint);
            paint.setColor(0xffff9b27);
            canvas.drawCircle(px, py, 10f, paint);
        }
        canvas.restore();
    }

    /**
     * Inverts the letterbox transform from onDraw, giving design coordinates.
     */
    private float mapPointerX(MotionEvent event, int index) { return (event.getX(index) - originX) / scale; }
    private float mapPointerY(MotionEvent event, int index) { return (event.getY(index) - originY) / scale; }

    /**
     * Returns false when the map isn't shown or the touch began outside the map area, so
     * onTouchEvent can still handle the BACK button.
     */
    private boolean handleMapGesture(MotionEvent event, int action) {
        if (section != 3 || zoneMap == null) { mapTouchActive = false; return false; }
        if (action == MotionEvent.ACTION_DOWN) { float x = mapPointerX(event, 0), y = mapPointerY(event, 0); if (!(mapTouchActive = mapArea().contains(x, y))) return false; mapTouchX = mapDownX = x; mapTouchY = mapDownY = y; mapPinchDistance = 0; mapGestureMoved = false; return true; }
        if (!mapTouchActive) return false;
        // Recording the finger distance on the second pointer gives the pinch its starting length;
        // marking the gesture moved stops it counting as a tap.
        if (action == MotionEvent.ACTION_POINTER_DOWN) { if (event.getPointerCount() >= 2) { mapPinchDistance = (float) Math.hypot(mapPointerX(event, 1) - mapPointerX(event, 0), mapPointerY(event, 1) - mapPointerY(event, 0)); mapGestureMoved = true; } return true; }
        if (action == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() >= 2) {
                float distance = (float) Math.hypot(mapPointerX(event, 1) - mapPointerX(event, 0), mapPointerY(event, 1) - mapPointerY(event, 0));
                // Zoom scales by the ratio of finger distances, e.g. 100 → 150 turns zoom 1 into
                // 1.5, clamped to 1..5; tiny distances are skipped to avoid jumps.
                if (mapPinchDistance > 10f && distance > 10f) mapZoom = Math.max(1f, Math.min(5f, mapZoom * distance / mapPinchDistance));
                mapPinchDistance = distance; mapGestureMoved = true; invalidate(); return true;
            }
            float x = mapPointerX(event, 0), y = mapPointerY(event, 0);
            // The first single-finger move after a pinch only re-anchors, so the focus doesn't
            // jump by the gap between the two fingers.
            if (mapPinchDistance > 0f) { mapPinchDistance = 0f; mapTouchX = x; mapTouchY = y; return true; }
            if (!mapGestureMoved && Math.hypot(x - mapDownX, y - mapDownY) > 10.0) mapGestureMoved = true;
            // Leaving follow mode first seeds mapFocus with the player's position so the view
            // doesn't jump; the finger delta is divided by the drawn map size to turn units into a
            // focus fraction.
            if (mapGestureMoved) { if (mapFollow) { int px = value(13), py = value(14); if (px >= 0 && py >= 0 && zoneWorldW > 0 && zoneWorldH > 0) { mapFocusX = mapClamp(px / (float) zoneWorldW); mapFocusY = mapClamp(py / (float) zoneWorldH); } mapFollow = false; } RectF area = mapArea(); float fit = Math.min(area.width() / zoneMap.getWidth(), area.height() / zoneMap.getHeight()); float w = zoneMap.getWidth() * fit * mapZoom, h = zoneMap.getHeight() * fit * mapZoom; mapFocusX = mapClamp(mapFocusX - (x - mapTouchX) / w); mapFocusY = mapClamp(mapFocusY - (y - mapTouchY) / h); invalidate(); }
            mapTouchX = x; mapTouchY = y; return true;
        }
        // When one of two fingers lifts, the drag continues from the remaining finger (index 1 if
        // index 0 lifted, else 0).
        if (action == MotionEvent.ACTION_POINTER_UP) { mapPinchDistance = 0; mapGestureMoved = true; int remaining = event.getActionIndex() == 0 ? 1 : 0; if (remaining < event.getPointerCount()) { mapTouchX = mapPointerX(event, remaining); mapTouchY = mapPointerY(event, remaining); } return true; }
        // A tap that doesn't move, landing within 360 ms and 55 units of the previous tap, is a
        // double tap and turns follow mode back on; any drag clears the stored tap.
        if (action == MotionEvent.ACTION_UP) { float x = mapPointerX(event, 0), y = mapPointerY(event, 0); long now = SystemClock.uptimeMillis(); if (!mapGestureMoved) { if (now - mapLastTapTime < 360L && Math.hypot(x - mapLastTapX, y - mapLastTapY) < 55.0) { mapFollow = true; mapLastTapTime = 0; Log.i("LEGACY1_MAP", "Seguimiento reactivado"); } else { mapLastTapTime = now; mapLastTapX = x; mapLastTapY = y; } } else mapLastTapTime = 0; mapTouchActive = false; mapGestureMoved = false; mapPinchDistance = 0; invalidate(); return true; }
        if (action == MotionEvent.ACTION_CANCEL) { mapTouchActive = false; mapGestureMoved = false; mapPinchDistance = 0; }
        return true;
    }

    private void drawStats(Canvas canvas) {
        text(canvas, word(0), 145, 179, 51.2f, 650, false); text(canvas, number(4), 1130, 179, 51.2f, 280, true);
        text(canvas, word(1), 145, 278, 51.2f, 650, false); text(canvas, number(5), 1130, 278, 51.2f, 280, true);
        text(canvas, word(2), 145, 377, 51.2f, 650, false); text(canvas, number(6), 1130, 377, 51.2f, 280, true);
    }
    private void drawGoku(Canvas canvas) {
        text(canvas, word(3) + ":", 820, 589, 44.8f, 350, false); text(canvas, number(7), 1170, 659, 46.4f, 350, true);
        text(canvas, word(4) + ":", 820, 741, 44.8f, 350, false); text(canvas, number(9), 1170, 809, 46.4f, 350, true);
        text(canvas, word(5), 820, 900, 40f, 350, false); text(canvas, time(), 1170, 966, 34.4f, 350, true);
    }

    /**
     * Takes the smallest fitted size across every language row and all four home labels and
     * buttons, so all home buttons share one size.
     */
    private float uniformHomeButtonFontSize() {
        float best = 48f;
        for (int language = 0; language < WORDS.length; language++)
            for (int i = 6; i <= 9; i++) {
                String label = WORDS[language][i];
                for (RectF button : HOME) best = Math.min(best, fit(label, 48f, button.width() - BUTTON_SIDE_MARGIN * 2f));
            }
        return best;
    }

    /**
     * key is the slot index within the snapshot (quest, inventory category or attack); selection,
     * equipping and consuming use it, not the list position.
     */
    private static final class Entry { final int key; final String label, detail; Entry(int k, String l, String d) { key = k; label = l; detail = d; } }

    /**
     * Returns an empty string for a negative index, an index past the end or a null element, and
     * callers skip entries with empty titles.
     */
    private static String at(String[] values, int index) { return index >= 0 && values.length > index && values[index] != null ? values[index] : ""; }

    private List<Entry> entries() {
        ArrayList<Entry> out = new ArrayList<>();
        // Journal: index 128 + i gives quest i's status; 2 shows column 20, any other positive
        // value column 21, and quests without a name are left out.
        if (section == 0) for (int i = 0; i < 75; i++) { int status = value(i + 128); String title = at(journalNames, i); if (status > 0 && !title.isEmpty()) out.add(new Entry(i, title, word(status == 2 ? 20 : 21))); }
        else if (section == 1) for (int i = 0; i < 12; i++) { int quantity = value(i + 203); if (quantity > 0) { String title = at(itemNames, i * 2 + (quantity == 1 ? 0 : 1)); if (title.isEmpty()) title = at(itemNames, i * 2); if (!title.isEmpty()) out.add(new Entry(i, title, "\u00d7" + quantity)); } }
        else if (section == 2) for (int i = 0; i < 3; i++) if (value(215 + i) == 1) { String title = at(itemNames, 24 + i); if (!title.isEmpty()) out.add(new Entry(i, title, selectedKeys[2] == i ? word(15) : "")); }
        return out;
    }

    /**
     * Example: 8 cards need 808 units against a 618-unit window, so the list scrolls at most 190.
     */
    private float maxScroll(List<Entry> entries) { return Math.max(0f, entries.size() * CARD_STEP - (CARD_BOTTOM - CARD_TOP)); }
    private float clampedScroll(List<Entry> entries) { if (section < 0 || section >= scrollOffset.length) return 0f; scrollOffset[section] = Math.max(0f, Math.min(scrollOffset[section], maxScroll(entries))); return scrollOffset[section]; }

    private void drawSectionEntries(Canvas canvas) {
        List<Entry> items = entries();
        // With no entries it shows the empty-list message when the state is valid and the waiting
        // message otherwise.
        if (items.isEmpty()) { text(canvas, word(value(1) == 1 ? 12 : 11), 120, 318, CONTENT_FONT, 1000, false); return; }
        float scroll = clampedScroll(items);
        canvas.save(); canvas.clipRect(81f, 234f, 1157f, CARD_BOTTOM);
        for (int i = 0; i < items.size(); i++) {
            // Cards wholly outside the window are skipped; partly visible ones are clipped by the
            // clip rectangle.
            float top = CARD_TOP + i * CARD_STEP - scroll, bottom = top + CARD_HEIGHT;
            if (top >= CARD_BOTTOM || bottom <= CARD_TOP) continue;
            Entry item = items.get(i); RectF area = new RectF(CARD_LEFT, top, CARD_RIGHT, bottom);
            // held is 100 + i for card i, matching the numbers target() returns.
            boolean selected = selectedKeys[section] == item.key, pressed = held == 100 + i;
            paint.reset(); paint.setAntiAlias(false);
            paint.setColor(0xff082d60); canvas.drawPath(bevel(area, 12), paint); RectF inner = new RectF(area); inner.inset(3, 3);
            paint.setColor(selected || pressed ? 0xffe7f8ff : 0xffa5c8ea); canvas.drawPath(bevel(inner, 10), paint); inner.inset(4, 4);
            paint.setColor(selected || pressed ? 0xc949c8fc : 0xb30a60a9); canvas.drawPath(bevel(inner, 8), paint);
            // Inventory reserves 170 units on the right for its quantity, so labels shrink before
            // overlapping it.
            String detail = item.detail; float inset = section == 1 ? 170f : 55f;
            text(canvas, item.label, area.left + 27, top + (detail.isEmpty() ? 58 : 44), CONTENT_FONT, area.width() - inset - 40f, false);
            if (!detail.isEmpty()) {
                if (section == 1) text(canvas, detail, area.right - 25, top + 60, CONTENT_FONT, 155, true);
                else text(canvas, detail, area.left + 27, top + 75, 20f, area.width() - 65f, false);
            }
        }
        canvas.restore();
    }

    /**
     * Builds an octagon by cutting each corner of r by c units.
     */
    private Path bevel(RectF r, float c) { Path p = new Path(); p.moveTo(r.left + c, r.top); p.lineTo(r.right - c, r.top); p.lineTo(r.right, r.top + c); p.lineTo(r.right, r.bottom - c); p.lineTo(r.right - c, r.bottom); p.lineTo(r.left + c, r.bottom); p.lineTo(r.left, r.bottom - c); p.lineTo(r.left, r.top + c); p.close(); return p; }

    private void button(Canvas canvas, RectF r, String label, int index, float baseFontSize) {
        // Besides being held, a button looks pressed during the short pulse after its press or
        // release, as long as nothing else is held.
        boolean pressed = held == index || (held == -1 && SystemClock.uptimeMillis() < pulseUntil && index == lastTarget); paint.reset(); paint.setAntiAlias(false); paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff07192c); canvas.drawPath(bevel(r, 20), paint); RectF inner = new RectF(r); inner.inset(6, 6); paint.setColor(0xffecfcff); canvas.drawPath(bevel(inner, 17), paint); inner.inset(7, 7); paint.setColor(0xff214b7e); canvas.drawPath(bevel(inner, 13), paint); inner.inset(5, 5);
        paint.setShader(new LinearGradient(inner.left, inner.top, inner.right, inner.bottom, pressed ? new int[]{0xff79f4ff, 0xff0088d9} : new int[]{0xff159eea, 0xff0752b1}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(bevel(inner, 9), paint); paint.setShader(null); canvas.save(); canvas.clipPath(bevel(inner, 9)); paint.setColor(pressed ? 0x99ffffff : 0x335adfff);
        Path streak = new Path(); streak.moveTo(inner.left - 30, inner.top); streak.lineTo(inner.left + 42, inner.top); streak.lineTo(inner.left, inner.top + 74); streak.lineTo(inner.left - 72, inner.top + 74); streak.close();
        canvas.drawPath(streak, paint); canvas.restore(); paint.setColor(pressed ? 0xffb4ffff : 0xff53cfff); paint.setStrokeWidth(5);
        canvas.drawLine(inner.left + 13, inner.top + 5, inner.right - 13, inner.top + 5, paint); canvas.drawLine(inner.left + 5, inner.top + 15, inner.left + 5, inner.bottom - 15, paint);
        // Home buttons (index 0–3) keep the margin on both sides, matching
        // uniformHomeButtonFontSize; other buttons keep it only once.
        float fitMargin = index >= 0 && index < 4 ? BUTTON_SIDE_MARGIN * 2f : BUTTON_SIDE_MARGIN; float size = fit(label, baseFontSize, r.width() - fitMargin);
        paint.setTypeface(font); paint.setTextSize(size); text(canvas, label, r.centerX() - paint.measureText(label) / 2f, r.centerY() + size * .38f + (pressed ? 4 : 0), size, r.width() - BUTTON_SIDE_MARGIN, false);
    }

    /**
     * Shrinks text proportionally to fit, e.g. a label 600 wide at size 48 with maxWidth 300
     * becomes 24; it resets the shared paint, so callers set it up again afterwards.
     */
    private float fit(String s, float size, float maxWidth) { paint.reset(); paint.setTypeface(font); paint.setTextSize(size); return paint.measureText(s) > maxWidth ? size * maxWidth / paint.measureText(s) : size; }

    private void text(Canvas canvas, String value, float x, float y, float base, float maxWidth, boolean right) {
        if (value == null) return; float size = fit(value, base, maxWidth); paint.reset(); paint.setTypeface(font); paint.setTextSize(size); paint.setAntiAlias(false); paint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // Outline width is at least 3 and grows with size (51.2 gives about 5.7); a second stroke
        // offset by (3, 5) acts as a drop shadow under the gradient fill.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeJoin(Paint.Join.MITER); paint.setStrokeWidth(Math.max(3, size / 9)); paint.setColor(0xff071324); canvas.drawText(value, x + 3, y + 5, paint); canvas.drawText(value, x, y, paint);
        paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(0, y - size, 0, y, new int[]{0xfffff5b1, 0xffffd581, 0xffee974b}, null, Shader.TileMode.CLAMP)); canvas.drawText(value, x, y, paint); paint.setShader(null);
    }

    /**
     * Card hits use scroll-adjusted y: with no scroll, y = 400 gives 164, card 1, 63 < 92, so 101;
     * y = 430 gives 194, 93 ≥ 92, landing in the gap, so -1.
     */
    private int target(float x, float y) { if (x < 0 || y < 0 || x > WIDTH || y > HEIGHT || pendingSection != -2) return -1; if (section < 0) { for (int i = 0; i < 4; i++) if (HOME[i].contains(x, y)) return i; return -1; } if (BACK.contains(x, y)) return 10; if (section >= 0 && x >= CARD_LEFT && x <= CARD_RIGHT && y >= CARD_TOP && y <= CARD_BOTTOM) { List<Entry> items = entries(); float absoluteY = y - CARD_TOP + clampedScroll(items); int card = (int) (absoluteY / CARD_STEP); if (card >= 0 && card < items.size() && absoluteY - card * CARD_STEP < CARD_HEIGHT) return 100 + card; } return -1; }
    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // The map gets the event first; when it declines, the button logic below runs.
        int action = event.getActionMasked(); if (section == 3 && handleMapGesture(event, action)) return true;
        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture records its start point and scroll so ACTION_MOVE can decide between
            // dragging the list and tracking the pressed button.
            pointer = event.getPointerId(0); float x = (event.getX() - originX) / scale, y = (event.getY() - originY) / scale; downY = y; downInList = section >= 0 && section < 3 && x >= CARD_LEFT && x <= CARD_RIGHT && y >= CARD_TOP && y < CARD_BOTTOM; startScrollOffset = section >= 0 && section < scrollOffset.length ? scrollOffset[section] : 0f; dragging = false; armedHerbCategory = -1; held = target(x, y); lastTarget = held; pulseUntil = 0;
            // A second tap on an already selected inventory card with key 2 or 5 arms consumption
            // for release; attack selection is left to ACTION_UP, and home or back presses queue
            // navigate after 120 ms.
            if (held >= 0) { lastTarget = held; pulseUntil = SystemClock.uptimeMillis() + 220; if (sounds != null && pressLoaded) { int id = sounds.play(pressSound, 1f, 1f, 1, 0, 1f); Log.d(TAG, "touch sound stream=" + id); } if (held >= 100 && section >= 0 && section < 3) { List<Entry> items = entries(); int index = held - 100; if (index >= 0 && index < items.size()) { int key = items.get(index).key; if (section == 1 && selectedKeys[1] == key && (key == 2 || key == 5)) armedHerbCategory = key; if (section != 2) selectedKeys[section] = key; } } else if (held < 4 || held == 10) { pendingSection = held == 10 ? -1 : held; handler.postDelayed(navigate, 120); }
            Log.d(TAG, "ACTION_DOWN target=" + held + " language=" + language); invalidate(); }
            return true;
        }
        // Moving more than 12 units inside the list becomes a drag: the scroll is start + downY −
        // y, e.g. 0 + 500 − 440 = 60, clamped to maxScroll. Otherwise held stays lit only while
        // the finger remains over the original target.
        if (action == MotionEvent.ACTION_MOVE) { if (pendingSection != -2) return true; int current = event.findPointerIndex(pointer); if (current < 0) return true; float y = (event.getY(current) - originY) / scale; if (downInList && Math.abs(y - downY) > 12f) dragging = true; if (dragging && section >= 0 && section < scrollOffset.length) { List<Entry> items = entries(); scrollOffset[section] = Math.max(0f, Math.min(maxScroll(items), startScrollOffset + downY - y)); held = -1; pulseUntil = 0; } else { int candidate = target((event.getX(current) - originX) / scale, y); held = candidate == lastTarget ? lastTarget : -1; } invalidate(); return true; }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer)) {
            // Equipping happens on release and not after a drag, and only if the attack is still
            // available in the current snapshot; the local selection updates at once, before the
            // next poll confirms it.
            if (action == MotionEvent.ACTION_UP && section == 2 && held >= 100 && !dragging) { List<Entry> items = entries(); int index = held - 100; if (index >= 0 && index < items.size()) { int attack = items.get(index).key; if (attack >= 0 && attack < 3 && value(215 + attack) == 1) { Legacy1Native.equipAttack(attack); selectedKeys[2] = attack; Log.i("LEGACY1_ATTACK", "EQUIP_REQUEST attack=" + attack); } } }
            // Consumption needs a quantity above 0 and current values not above their maximums,
            // with HP below maximum or, for category 5, ki below maximum.
            if (action == MotionEvent.ACTION_UP && section == 1 && held >= 100 && !dragging && armedHerbCategory >= 0 && armedHerbCategory == selectedKeys[1]) { int category = armedHerbCategory; int quantityIndex = 203 + category; if (value(quantityIndex) > 0 && value(7) >= 0 && value(8) >= value(7) && value(9) >= 0 && value(10) >= value(9) && (value(8) > value(7) || (category == 5 && value(10) > value(9)))) { Legacy1Native.consumeInventoryCategory(category); Log.i("LEGACY1_ITEM_TRACE", "SOLICITUD_INFERIOR categoria=" + category); } }
            armedHerbCategory = -1;
            // A successful release shows a 140 ms pressed pulse and performs a click; every exit
            // path clears the tracked pointer, held target and drag state.
            if (action == MotionEvent.ACTION_UP && held >= 0) { pulseUntil = SystemClock.uptimeMillis() + 140; performClick(); } else pulseUntil = 0; pointer = -1; held = -1; dragging = false; downInList = false; invalidate();
        }
        return true;
    }

    /**
     * Last item trace logged by refresh; starts null so the first valid snapshot is always logged.
     */
    private String lastItemTrace = null;
}
