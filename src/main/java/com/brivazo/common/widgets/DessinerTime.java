/*
 * Draws a round clock face onto a supplied Android Canvas, shrunk to 80% and centred, showing the
 * current time and, when the default profile's planning is active, pictures and countdowns for
 * scheduled alerts. WatchFace is the entry point: it rebuilds the paints, reads the clock once
 * into mCalendar, and finds the alert whose delay window covers the present moment. It then hands
 * over to DessinerCentre, which draws the alert's image disc, an optional smaller disc for the
 * next alert with its time, the time text, and, for an active alert, a shrinking arc with a
 * countdown. The helper methods read mCenterX, mCenterY, mCalendar and the paints that WatchFace
 * sets, so they must run after it on the same frame.
 */
package com.brivazo.common.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.InterfaceContext;
import com.brivazo.common.media.MediaManager;

import java.io.File;
import java.util.Calendar;

public class DessinerTime {
    public final static String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
    private static final float HOUR_STROKE_WIDTH = 5f;
    private static final int SHADOW_RADIUS = 6;
    /**
     * Set once per WatchFace call, so the alert search, clock text, arc angle and countdown of one
     * frame share the same instant.
     */
    private Calendar mCalendar;
    /**
     * Centre in unscaled canvas units (half the width and height); every helper positions itself
     * from these two values.
     */
    private float mCenterX;
    private float mCenterY;
    private Paint mHourPaint;
    private Paint mTextPaint;
    private Paint mBackgroundPaint;
    private int mWatchHandShadowColor = Color.BLACK;
    private int mWatchHandColor = 0x42D4B;
    public static final int PRECISION_MINUTE = 0;
    public static final int PRECISION_SECONDE = 1;
    private int myColor;
    private static final int DOUBLE_CLICK_DELAY = 500;

    @Override
    protected void finalize() throws Throwable {
        mCalendar = null;
        mHourPaint = null;
        mBackgroundPaint = null;
        mTextPaint = null;
        super.finalize();
    }

    public DessinerTime() {
    }

    /**
     * Paints the whole frame. The context is dereferenced for the profile and for the lock, so
     * callers pass a non-null one. Any exception raised while drawing the centre is printed and
     * swallowed, so a failing frame does not reach the caller.
     */
    public void WatchFace(InterfaceContext context, Canvas canvas, long width, long height, int couleurFond, String flux, String debut, final int precisionType) {
        myColor = Color.WHITE;
        mWatchHandColor = myColor;
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.BLACK);
        mHourPaint = new Paint();
        mHourPaint.setColor(mWatchHandColor);
        mHourPaint.setStrokeWidth(HOUR_STROKE_WIDTH);
        mHourPaint.setAntiAlias(true);
        mHourPaint.setStrokeCap(Paint.Cap.ROUND);
        mHourPaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);
        mTextPaint = new Paint();
        mTextPaint.setColor(mWatchHandColor);
        mTextPaint.setStrokeWidth(HOUR_STROKE_WIDTH);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeCap(Paint.Cap.ROUND);
        mCalendar = Calendar.getInstance();
        // Example: width 400 and height 300 give a centre of (200, 150) before the canvas
        // transform below.
        mCenterX = width / 2f;
        mCenterY = height / 2f;
        // Translating by a tenth of each side and then scaling by 0.8 keeps the centre fixed: for
        // width 400, x = 200 maps to 40 + 0.8 × 200 = 200, and the drawing occupies the middle
        // 80%.
        canvas.translate((width - (width * 0.8f)) / 2, (height - (height * 0.8f)) / 2);
        canvas.scale(0.8f, 0.8f);
        float min;
        if (width < height)
            min = width;
        else
            min = height;
        float Rayon = mCenterX;
        // Base text size scales with the smaller side against a 320-unit reference, so min 320
        // gives 24 and min 400 gives 30.
        float max_taille = 24f * min / 320f;
        mHourPaint.setTextSize(max_taille);

        // The background is cleared to black first; only the branch below can replace it with
        // couleurFond.
        canvas.drawColor(Color.BLACK);
        if (context != null) {
            canvas.drawColor(Color.BLACK);
            mBackgroundPaint.setColor(Color.BLACK);
        } else {
            canvas.drawColor(couleurFond);
            mBackgroundPaint.setColor(couleurFond);
        }
        RectF f = new RectF(-(min * 2.0f), -(min * 2.0f), (min * 2.0f), (min * 2.0f));
        mHourPaint.setStyle(Paint.Style.FILL);
        mHourPaint.setColor(Color.GREEN);
        Profil profil = context.profilParDefault();

        // Recherche de l'alerte en cours (début passé, délai non écoulé)
        Alerte a = null;
        // Picks the first alert whose occurrence today has started and whose delay has not yet run
        // out; a stays null when the profile has no active planning or there are no alerts.
        if (profil != null) {
            if (profil.isPlanningActif() && context.getPlanificateur() != null && context.getPlanificateur().getAlertes() != null) {
                for (Alerte b : context.getPlanificateur().getAlertes()) {
                    Calendar z = null;
                    int c = 0;

                    // Weekly alerts count only on days marked active. Calendar.DAY_OF_WEEK runs
                    // from 1 (Sunday) to 7, so subtracting 1 gives an index from 0 to 6.
                    if (b.getTypeOccurence().equals("WeekScheduler")) {
                        if (b.getJourActif(mCalendar.get(Calendar.DAY_OF_WEEK) - 1)) {
                            z = b.getDateOccParRapportAUnJour(mCalendar);
                            c = b.getDelai();
                        }
                    } else if (b.getTypeOccurence().equals("SimpleDateScheduler")) {
                        // One-off alerts count only when their fixed date has the same day, month
                        // and year as today.
                        if (b.getDateJourFixe().get(Calendar.DAY_OF_MONTH) == mCalendar.get(Calendar.DAY_OF_MONTH) && b.getDateJourFixe().get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH) && b.getDateJourFixe().get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)) {
                            z = b.getDateJourFixe();
                            c = b.getDelaiJourFixe();
                        }
                    }

                    if (z != null) {
                        // Alerts with no delay, inactive alerts, or alerts without getPresence24
                        // set are skipped even when they have an occurrence today.
                        if (c > 0 && b.is_EstActif() && b.getPresence24()) {
                            // Both ends are inclusive: a start at 10:00 with c = 600 seconds
                            // matches from 10:00:00 through 10:10:00.
                            if ((z.getTimeInMillis() <= mCalendar.getTimeInMillis()) && ((z.getTimeInMillis() + (c * 1000)) >= mCalendar.getTimeInMillis())) {
                                a = b;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Drawing holds the context's monitor, so it cannot run at the same time as other code
        // that synchronizes on the same context.
        synchronized (context) {
            try {
                DessinerCentre(context, canvas, max_taille, min, a, couleurFond, width, height, flux, debut, precisionType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes "Sync." followed by the default profile's version. It uses mTextPaint, mCenterX and
     * mCenterY, which exist only after WatchFace has run.
     */
    void DessinerVersion(InterfaceContext context, Canvas canvas,long width, long height) {
        Rect r = new Rect();
        String chaine = "Sync." + context.profilParDefault().getVersion().toString();
        float tcars = 24.0f;
        float max;
        if (width > height)
            max = width;
        else
            max = height;

        // Size uses the larger side and the 0.8 scale: with max 400 it is 24 × 400 × 0.8 / 320 =
        // 24.
        tcars = tcars * max * 0.8f / 320f;
        mTextPaint.setTextSize(tcars);
        mTextPaint.getTextBounds(chaine, 0, chaine.length(), r);
        mTextPaint.setColor(myColor);
        // Because mCenterX equals width / 2, x becomes -textWidth / 2. The baseline is two text
        // heights below the unscaled bottom edge, less 5.
        canvas.drawText(chaine, mCenterX - (width / 2f) - (r.width() / 2), mCenterY + (height / 2f) + (2 * r.height()) - 5f, mTextPaint);
    }

    /**
     * Draws everything inside the face for one frame. The diametre argument is the smaller canvas
     * side from WatchFace, and actuelle is the alert found there, or null.
     */
    void DessinerCentre(InterfaceContext context, Canvas canvas, float max_taille, float diametre, Alerte actuelle, int couleurFond, long width, long height, String flux, String debut, final Integer precisionType) {
        Log.d("Dessiner Time", "Début");
        MediaManager mediaManager = context.getMediaManager();
        Bitmap image = null;
        String ChaineText = "";

        // Any precision other than the two constants leaves the clock text empty.
        if (precisionType.equals(PRECISION_MINUTE)) {
            ChaineText = String.format("%02d", mCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", mCalendar.get(Calendar.MINUTE));
        } else {
            if (precisionType.equals(PRECISION_SECONDE)) {
                ChaineText = String.format("%02d", mCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", mCalendar.get(Calendar.MINUTE)) + ":" + String.format("%02d", mCalendar.get(Calendar.SECOND));
            }
        }

        File displayFile = null;
        File imageFile = null;
        try {
            // The current alert's picture is prepared only when the context asks for upcoming
            // alerts, planning is active on the default profile, and either an alert is running or
            // a next event exists.
            if (context.isAfficherProchaineAlerte() && context.getPlanificateur() != null && (context.getPlanificateur().prochainEvenementADeclanche() != null || actuelle != null) && context.profilParDefault() != null && context.profilParDefault().isPlanningActif()) {
                if (actuelle != null) {
                    // The rendered file name is the debut prefix plus the sequence code plus
                    // ".png". The next-alert disc further down uses the flux prefix instead.
                    displayFile = mediaManager.getAbsoluteMediaFile(debut + actuelle.getSequence().get_Code() + ".png");
                    imageFile = mediaManager.cleanUp(actuelle.getSequence().getFullCheminImage());
                }
            }

            if (displayFile != null && imageFile != null) {
                // Asks for a round bitmap of diametre × diametre pixels, so that its top-left
                // corner placed at centre minus half the diameter covers the whole face disc.
                image = mediaManager.getOrCreate(displayFile, imageFile, (int) (diametre), (int) (diametre), MediaManager.ImageEffect.ROUND);
            }
        } catch (Exception e) {

            Log.e("Dessiner Time Erreur", e.toString());
            e.printStackTrace();
        }
        if (actuelle == null) {
            if (image != null) {
                canvas.drawBitmap(image, mCenterX - (diametre / 2f), mCenterY - (diametre / 2f), mHourPaint);

            } else
                Log.d("Dessiner Time Logo", "Vide 1 ");
        } else {
            //Si défini, l'image sera systématiquement affichée
            if (image != null) {
                try {
                    canvas.drawBitmap(image, mCenterX - (diametre / 2f), mCenterY - (diametre / 2f), mHourPaint);

                } catch (Exception e) {
                    Log.d("Erreur", e.toString());
                    e.printStackTrace();
                }
            } else
                Log.d("Dessiner Time Logo", "Vide 2");
        }
        // Without a picture the disc is filled with an opaque dark colour; with one, a translucent
        // black (alpha 0x40) darkens the picture so the white text stays readable.
        if (image == null)
            mHourPaint.setColor(0xFF042D4B);
        else
            mHourPaint.setColor(0x40000000);
        mHourPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(mCenterX, mCenterY, (diametre / 2f), mHourPaint);

        mHourPaint.setColor(myColor);
        mHourPaint.setStyle(Paint.Style.STROKE);
        // The same circle is stroked in myColor at the 5-unit hour stroke width to draw the rim.
        canvas.drawCircle(mCenterX, mCenterY, (diametre / 2f), mHourPaint);

        if (context.profilParDefault() != null && context.profilParDefault().isPlanningActif()) {
            // The next-alert disc appears only when the next event falls on today's day of the
            // year. The profile must also allow it for the current state: showing the next alert
            // during a running delay, or showing it when nothing is running.
            if (context.profilParDefault() != null && context.getPlanificateur() != null && context.getPlanificateur().prochainEvenementADeclanche() != null && context.getPlanificateur().prochainEvenementADeclanche().getDate().get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR) && ((context.profilParDefault().isShowNextAlertOnAlertWithDelay() && actuelle != null) || (context.profilParDefault().isAfficherProchaineAlerte() && actuelle == null))) {
                //positionnement de l'image de prochaine alerte
                displayFile = mediaManager.getAbsoluteMediaFile(flux + context.getPlanificateur().prochainEvenementADeclanche().getAlerte().getSequence().get_Code() + ".png");
                imageFile = mediaManager.cleanUp(context.getPlanificateur().prochainEvenementADeclanche().getAlerte().getSequence().getFullCheminImage());
                // The thumbnail is half the face diameter; with diametre 320 it is 160 pixels
                // wide.
                int Taille_Image_Affichage = (int) (diametre);

                try {
                    Bitmap reduction = mediaManager.getOrCreate(displayFile, imageFile, Taille_Image_Affichage / 2, Taille_Image_Affichage / 2, MediaManager.ImageEffect.ROUND);
                    // The left edge at centre − d/4 centres the half-size thumbnail horizontally,
                    // and its top sits one stroke width above the centre, so it fills the lower
                    // half.
                    canvas.drawBitmap(reduction, mCenterX - diametre / 4.0f, mCenterY - mHourPaint.getStrokeWidth(), mHourPaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mHourPaint.setColor(0x40000000);
                mHourPaint.setStyle(Paint.Style.FILL);
                // The shade circle has radius d/4 centred at centreY + d/4 − stroke, which matches
                // the thumbnail: for d = 320 its centre is at centreY + 75 and its radius is 80.
                canvas.drawCircle(mCenterX, mCenterY + diametre / 4f - mHourPaint.getStrokeWidth(), diametre / 4.0f, mHourPaint);

                mHourPaint.setColor(myColor);
                mHourPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(mCenterX, mCenterY + diametre / 4.0f - mHourPaint.getStrokeWidth(), diametre / 4.0f, mHourPaint);

                // The next alert's time is written near the bottom of the face at 32/320 of the
                // diameter, and the current time is written in the upper half at 48/320.
                EcrireHeureProchaineAlerte(canvas, context.getPlanificateur().prochainDateADeclanche(), diametre * 32 / 320f, diametre);
                EcrireHeureContextProchaineAlerte(canvas, ChaineText, diametre * 48 / 320f, diametre);
            } else {
                // Without a next-alert disc, the clock text is written in the middle of the face
                // at 48/320 of the diameter (48 units for diametre 320).
                EcrireHeureCentree(canvas, ChaineText, diametre * 48 / 320f);
            }
        } else {
            EcrireHeureCentree(canvas, ChaineText, diametre * 48 / 320f);
        }

        // Resets mHourPaint after the rim stroke, so that later uses of it fill in myColor at the
        // base text size.
        mHourPaint.setStyle(Paint.Style.FILL);
        mHourPaint.setColor(myColor);
        mHourPaint.setTextSize(max_taille);

        if (actuelle != null) {
            // The translation makes the arc rectangle below centred on the origin; restore() runs
            // right after drawArc, so the end dot is placed in absolute coordinates.
            canvas.save();
            canvas.translate(mCenterX, mCenterY);

            final Paint arcPaint = new Paint();
            arcPaint.setStrokeWidth(20);
            arcPaint.setAntiAlias(true);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setColor(couleurFond);
            arcPaint.setStrokeWidth(5);
            arcPaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);
            RectF f = new RectF(-(diametre / 2f), -(diametre / 2f), (diametre / 2f), (diametre / 2f));
            Calendar debut_actuelle = null;
            Calendar copie_debut = null;
            int delaiEnSecondes = 0;

            if (actuelle.getTypeOccurence().equals("WeekScheduler")) {
                // For a weekly alert, today's occurrence is used, so only its time of day counts.
                debut_actuelle = actuelle.getDateOccParRapportAUnJour(Calendar.getInstance());
                delaiEnSecondes = actuelle.getDelai();

                // A clone is used for the elapsed-time calculation, so later changes cannot reach
                // the alert's own Calendar.
                copie_debut = (Calendar) debut_actuelle.clone();
            } else if (actuelle.getTypeOccurence().equals("SimpleDateScheduler")) {
                debut_actuelle = actuelle.getDateJourFixe();
                delaiEnSecondes = actuelle.getDelaiJourFixe();

                copie_debut = (Calendar) actuelle.getDateJourFixe().clone();
            }
            long delaiEnMilliSec = delaiEnSecondes * 1000;
            // Angle is the fraction of the delay already used, in degrees: a delay of 600 s with
            // 150 s elapsed gives 90.
            float Angle = DelaiToAngle(delaiEnMilliSec, mCalendar.getTimeInMillis() - copie_debut.getTimeInMillis());

            if (context.profilParDefault().isTimerTrigonometric()) {
                // Android measures angles clockwise from three o'clock, so -90 is twelve o'clock.
                // With Angle 90 the sweep is -270, an anticlockwise arc of the remaining 270
                // degrees that ends at three o'clock.
                canvas.drawArc(f, -90, Angle + -360, false, arcPaint);
                canvas.restore();
                arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The factor converts degrees to radians (π/180). With Angle 90 the dot lands at 0
                // rad, three o'clock, which is the free end of the arc; its radius is 1.5 × 5 =
                // 7.5.
                double radians = (Angle - 90) * 0.0174533f;
                canvas.drawCircle(mCenterX + (float) Math.cos(radians) * (diametre / 2f), mCenterY + (float) Math.sin(radians) * (diametre / 2f), mHourPaint.getStrokeWidth() * 1.5f, arcPaint);
            } else {
                // In the clockwise mode the remaining part is swept forward: with Angle 90 the
                // sweep is 270 and ends at nine o'clock.
                canvas.drawArc(f, -90, 360 - Angle, false, arcPaint);
                canvas.restore();
                arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The negated angle mirrors the dot so it stays on the free end of the clockwise
                // arc: Angle 90 gives -180 degrees, nine o'clock.
                double radians = (-Angle - 90) * 0.0174533f;
                canvas.drawCircle(mCenterX + (float) Math.cos(radians) * (diametre / 2f), mCenterY + (float) Math.sin(radians) * (diametre / 2f), mHourPaint.getStrokeWidth() * 1.5f, arcPaint);
            }

            // Remaining whole seconds until start plus delay, truncated by integer division.
            final long delaiEnSecondesLong = (debut_actuelle.getTimeInMillis() + delaiEnMilliSec - mCalendar.getTimeInMillis()) / 1000;
            // Hours are taken modulo one day, so remaining 3725 s becomes 01:02:05; any remainder
            // beyond 24 hours is not shown.
            long delaiEnHeures = (delaiEnSecondesLong % (60 * 60 * 24)) / 3600;
            long delaiEnMinutes = (delaiEnSecondesLong % 3600) / 60;
            long delaiEnSecondesOut = (delaiEnSecondesLong % 60);
            String delaiText;

            // The countdown follows the same precision as the clock, prefixed with "-"; any other
            // precision gives an empty string.
            if (precisionType.equals(PRECISION_MINUTE)) {
                delaiText = "-" + String.format("%02d", delaiEnHeures) + ":" + String.format("%02d", delaiEnMinutes);
            } else {
                if (precisionType.equals(PRECISION_SECONDE)) {
                    delaiText = "-" + String.format("%02d", delaiEnHeures) + ":" + String.format("%02d", delaiEnMinutes) + ":" + String.format("%02d", delaiEnSecondesOut);
                } else {
                    delaiText = "";
                }
            }

            final Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            textPaint.setTypeface(tf);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(couleurFond);
            textPaint.setStrokeWidth(0.5f);
            // Countdown text is sized at 28/320 of the diameter (28 units when diametre is 320).
            textPaint.setTextSize(28 * diametre / 320f);
            Rect r = new Rect();

            textPaint.getTextBounds(delaiText, 0, delaiText.length(), r);
            float textWidth = textPaint.measureText(delaiText);
            // The baseline sits below the disc by one text height plus the arc's 5-unit stroke,
            // centred horizontally from the measured width.
            canvas.drawText(delaiText, mCenterX - textWidth / 2.0f, mCenterY + diametre / 2.0f + r.height() + arcPaint.getStrokeWidth(), textPaint);
            // Draws the text a second time as a black stroke with a shadow, over the couleurFond
            // fill, to outline it.
            textPaint.setColor(Color.BLACK);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setShadowLayer(SHADOW_RADIUS, 0, 0, Color.BLACK);
            canvas.drawText(delaiText, mCenterX - textWidth / 2.0f, mCenterY + diametre / 2.0f + r.height() + arcPaint.getStrokeWidth(), textPaint);
        }
        Log.d("Dessiner Time", "Fin");
    }

    /**
     * Writes the current time centred on the upper quarter point of the face (centreY − d/4). The
     * r.height() / 2 offset lowers the baseline by half the glyph height to centre the text
     * vertically.
     */
    void EcrireHeureContextProchaineAlerte(Canvas canvas, String chaine, float tcars, float diametre) {
        final Paint textPaint = new Paint();
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        textPaint.setTypeface(tf);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(tcars);
        Rect r = new Rect();
        textPaint.getTextBounds(chaine, 0, chaine.length(), r);
        float textWidth = textPaint.measureText(chaine);
        // The text is filled in white first; the black stroke drawn on top at the same spot
        // outlines it.
        canvas.drawText(chaine, mCenterX - textWidth / 2.0f, mCenterY - diametre / 4.0f + r.height() / 2, textPaint);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.STROKE);
        canvas.drawText(chaine, mCenterX - textWidth / 2.0f, mCenterY - diametre / 4.0f + r.height() / 2, textPaint);
    }

    /**
     * Centres the text on the face centre, with the same fill-then-outline order as the other
     * writers; r.height() / 2 uses integer division.
     */
    void EcrireHeureCentree(Canvas canvas, String chaine, float tcars) {
        final Paint textPaint = new Paint();
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        textPaint.setTypeface(tf);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(tcars);
        Rect r = new Rect();
        textPaint.getTextBounds(chaine, 0, chaine.length(), r);
        float textWidth = textPaint.measureText(chaine);
        // Shifting the baseline down by half the bounds height puts the middle of the text on the
        // centre line.
        canvas.drawText(chaine, mCenterX - textWidth / 2.0f, mCenterY + r.height() / 2, textPaint);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.STROKE);

        canvas.drawText(chaine, mCenterX - textWidth / 2.0f, mCenterY + r.height() / 2, textPaint);
    }

    /**
     * Writes the next alert's time just inside the bottom of the face: its baseline is one text
     * height above centreY + d/2, under the next-alert disc.
     */
    void EcrireHeureProchaineAlerte(Canvas canvas, String chaine, float tcars, float diametre) {
        final Paint textPaint = new Paint();
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        textPaint.setTypeface(tf);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(1.5f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(tcars);
        Rect r = new Rect();
        textPaint.getTextBounds(chaine, 0, chaine.length(), r);
        float textWidth = textPaint.measureText(chaine);
        canvas.drawText(chaine, mCenterX - textWidth / 2.0f, mCenterY + diametre / 2.0f - r.height(), textPaint);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.STROKE);
        canvas.drawText(chaine, mCenterX - textWidth / 2.0f, mCenterY + diametre / 2.0f - r.height(), textPaint);
    }

    /**
     * Converts elapsed time into degrees of a full circle by proportion, for example 300 000 ms of
     * a 600 000 ms delay gives 180. Values past the delay exceed 360, and a zero delay gives an
     * infinite or NaN float; the alert search in WatchFace keeps only positive delays.
     */
    float DelaiToAngle(long delaiEnMilliSec, long Tmpsecoule) {
        return Tmpsecoule * 360.0f / delaiEnMilliSec;
    }
}
