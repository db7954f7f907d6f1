/*
 * Draws a 270-degree gauge: a faint full track, an arc filled in proportion to speed clamped to
 * 0..maxSpeed, tick marks with some numeric labels, and the speed to one decimal in the centre.
 * The canvas and the centred text share one Box, so the number overlays the dial, and the filled
 * arc and number share one colour.
 */
package com.example.gpsboatspeed.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun Speedometer(
    modifier: Modifier = Modifier,
    speed: Double,
    maxSpeed: Float = 10f
) {
    val textMeasurer = rememberTextMeasurer()
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface
    val numberTextStyle = TextStyle(color = onSurfaceColor, fontSize = 10.sp)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Zero or negative speed dims both the filled arc and the centre number.
        val foregroundArcColor = if (speed > 0) {
            MaterialTheme.colorScheme.primary
        } else {
            onSurfaceColor.copy(alpha = 0.5f)
        }
        val backgroundArcColor = onSurfaceColor.copy(alpha = 0.2f)

        Canvas(modifier = Modifier.fillMaxSize()) {
            val canvasWidth = this.size.width
            val canvasHeight = this.size.height
            // Radius comes from the shorter canvas side, so ticks and labels stay within it.
            val radius = min(canvasWidth, canvasHeight) / 2

            val strokeWidth = radius / 10f
            // Compose angles run clockwise from the positive x axis, so 135 is lower left and the
            // 270-degree sweep ends at 45, lower right, leaving the gap at the bottom.
            val startAngle = 135f
            val sweepAngleTotal = 270f

            // 1. メーターの外枠の円弧を描画
            drawArc(
                color = backgroundArcColor,
                startAngle = startAngle,
                sweepAngle = sweepAngleTotal,
                useCenter = false,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )

            // 2. スピードに応じた円弧を描画
            val currentSweep = (speed.coerceIn(0.0, maxSpeed.toDouble()) / maxSpeed * sweepAngleTotal).toFloat()
            // Example: speed 4 with maxSpeed 10 gives 4 / 10 * 270 = 108 degrees; speeds above
            // maxSpeed fill all 270.
            drawArc(
                color = foregroundArcColor,
                startAngle = startAngle,
                sweepAngle = currentSweep,
                useCenter = false,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )

            // 3. 目盛り線と目盛り数字を描画
            val majorTickInterval = if (maxSpeed <= 60f) 5 else 10
            // Ticks fall every 5 units up to maxSpeed 60 and every 10 above; with maxSpeed 10, i
            // takes 0, 5, 10, and a fractional maxSpeed is truncated here.
            for (i in 0..maxSpeed.toInt() step majorTickInterval) {
                // Example: i = 5 and maxSpeed 10 give 135 + 0.5 * 270 = 270 degrees, the top of
                // the dial.
                val tickAngle = startAngle + (i / maxSpeed) * sweepAngleTotal
                val angleRad = Math.toRadians(tickAngle.toDouble())

                // 目盛り線の描画
                val startX = (radius - strokeWidth / 2f) * cos(angleRad)
                // Each tick spans the arc's stroke width across the circle of this radius; y grows
                // downward, so positive sine points down.
                val startY = (radius - strokeWidth / 2f) * sin(angleRad)
                val endX = (radius + strokeWidth / 2f) * cos(angleRad)
                val endY = (radius + strokeWidth / 2f) * sin(angleRad)

                drawLine(
                    color = backgroundArcColor,
                    start = center + Offset(startX.toFloat(), startY.toFloat()),
                    end = center + Offset(endX.toFloat(), endY.toFloat()),
                    strokeWidth = strokeWidth / 4f
                )

                // 目盛り数字の描画
                val majorNumberInterval = if (maxSpeed <= 60f) 10 else 50
                // Only tick positions can be labelled: multiples of 10 (or 50 above 60) plus the
                // truncated maxSpeed, so with maxSpeed 10, 0 and 10 are labelled but 5 is not.
                if (i % majorNumberInterval == 0 || i == maxSpeed.toInt()) {
                    val textRadius = radius * 0.75f
                    val textX = textRadius * cos(angleRad)
                    val textY = textRadius * sin(angleRad)

                    val textLayoutResult = textMeasurer.measure(
                        text = i.toString(),
                        style = numberTextStyle
                    )

                    // Subtracting half the measured size centres the label on the point at three
                    // quarters of the radius.
                    val finalTextX = textX.toFloat() - textLayoutResult.size.width / 2
                    val finalTextY = textY.toFloat() - textLayoutResult.size.height / 2

                    drawText(
                        textLayoutResult = textLayoutResult,
                        topLeft = center + Offset(finalTextX, finalTextY)
                    )
                }
            }
        }

        // 現在のスピードを中央に大きく表示
        Text(
            text = String.format(Locale.US, "%.1f", speed),
            color = foregroundArcColor,
            fontSize = 48.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
