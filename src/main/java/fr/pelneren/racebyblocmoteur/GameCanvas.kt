/*
 * Renders one frame of a pseudo-3D racing view onto a Compose Canvas from a GameState and a
 * RoadEngine. The composable loads its bitmaps, then paints back to front: sky, flat ground, road
 * segments projected through roadEngine.project with per-segment curve offsets, trackside stands,
 * track objects sorted far to near, a turn warning, the player car and the countdown lights. Later
 * draws cover earlier ones, so the order of these steps decides what is visible. The private
 * DrawScope helpers only turn screen positions, half-widths and scales into paths or image
 * rectangles.
 */
package fr.pelneren.racebyblocmoteur

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.floor

@Composable
fun GameCanvas(
    gameState: GameState,
    roadEngine: RoadEngine,
    modifier: Modifier = Modifier
) {
    // 1. Chargement des images du dossier drawable
    val imgPlayer = ImageBitmap.imageResource(id = R.drawable.auto)
    val imgPlayerBrake = ImageBitmap.imageResource(id = R.drawable.auto1)
    val imgPlayerCrash = ImageBitmap.imageResource(id = R.drawable.auto2)
    
    val imgCar1 = ImageBitmap.imageResource(id = R.drawable.rivale1)
    val imgCar2 = ImageBitmap.imageResource(id = R.drawable.rivale2)
    val imgCar3 = ImageBitmap.imageResource(id = R.drawable.rivale3)
    
    val imgBoar = ImageBitmap.imageResource(id = R.drawable.sanglier)
    val imgTool = ImageBitmap.imageResource(id = R.drawable.outils)

    val imgCheckers = ImageBitmap.imageResource(id = R.drawable.damiers)
    val imgCrash = ImageBitmap.imageResource(id = R.drawable.crash2)
    val imgGradinLeft = ImageBitmap.imageResource(id = R.drawable.tribunegauche)
    val imgGradinRight = ImageBitmap.imageResource(id = R.drawable.tribunedroite)

    val skyBitmap = ImageBitmap.imageResource(id = R.drawable.ciel)
    val asphaltBitmap = ImageBitmap.imageResource(id = R.drawable.bitum)

    // Sprites Départ F1
    val brF5 = ImageBitmap.imageResource(id = R.drawable.f5)
    val brF4 = ImageBitmap.imageResource(id = R.drawable.f4)
    val brF3 = ImageBitmap.imageResource(id = R.drawable.f3)
    val brF2 = ImageBitmap.imageResource(id = R.drawable.f2)
    val brF1 = ImageBitmap.imageResource(id = R.drawable.f1)
    val brFv = ImageBitmap.imageResource(id = R.drawable.fv)

    Canvas(modifier = modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height

        // Shaders pour la ligne de départ (damier) et le bitume de la route
        val checkersShader = ShaderBrush(
            ImageShader(imgCheckers, TileMode.Repeated, TileMode.Repeated)
        )
        val asphaltShader = ShaderBrush(
            ImageShader(asphaltBitmap, TileMode.Repeated, TileMode.Repeated)
        )

        // 1. CIEL
        drawImage(skyBitmap, dstSize = IntSize(width.toInt(), (height * 0.55f).toInt()))

        // 2. SOL DE BASE
        val horizonY = height / 2f
        drawRect(Color(0xFF004400), Offset(0f, horizonY), Size(width, height - horizonY))

        // 3. PRE-CALCUL DE LA ROUTE
        val totalTrackLength = roadEngine.trackLength * roadEngine.segmentLength
        // Position is wrapped into one lap, so startIndex is the segment under the camera; with
        // 500 segments of 200 units, position 100300 gives currentPos 300 and startIndex 1.
        val currentPos = gameState.position % totalTrackLength
        val startIndex = floor(currentPos / roadEngine.segmentLength).toInt()
        val drawSegments = mutableListOf<Triple<ScreenPoint, ScreenPoint, Segment>>()
        // These carry the lateral shift from curves: each segment adds its curve to the slope
        // segDrawDX, which then adds to the offset segDrawX, so a constant curve bends the road
        // quadratically with distance.
        var segDrawX = 0f
        var segDrawDX = 0f

        for (i in 0 until roadEngine.drawDistance) {
            val absIndex = startIndex + i
            val segIdx = absIndex % roadEngine.trackLength
            val seg = roadEngine.segments[segIdx]
            // Segments past the track end belong to the next lap; adding one full lap to their z
            // keeps them ahead of the camera instead of behind it.
            val worldOffset = if (absIndex >= roadEngine.trackLength) totalTrackLength else 0f
            
            val playerX = gameState.playerX * roadEngine.roadWidth
            val cameraY = roadEngine.cameraHeight + seg.y

            val p1 = WorldPoint(seg.p1World.x, seg.p1World.y, seg.p1World.z + worldOffset)
            val p2 = WorldPoint(seg.p2World.x, seg.p2World.y, seg.p2World.z + worldOffset)

            // The near edge uses the offset accumulated so far and the far edge adds the current
            // slope, which equals the next segment's near offset, so neighbouring segments join
            // without a gap.
            val sPos1 = roadEngine.project(p1, playerX - segDrawX, cameraY, currentPos, width.toInt(), height.toInt())
            val sPos2 = roadEngine.project(p2, playerX - segDrawX - segDrawDX, cameraY, currentPos, width.toInt(), height.toInt())
            
            // The offsets advance before the visibility test, so skipped segments still bend
            // everything beyond them.
            segDrawX += segDrawDX
            segDrawDX += seg.curve
            
            // Segments whose near depth is 100 or less are dropped, as are those whose far edge
            // does not project above the near edge, such as road hidden behind a crest.
            if (sPos1.z <= 100f || sPos2.y >= sPos1.y) continue
            drawSegments.add(Triple(sPos1, sPos2, seg))
        }

        // 4. DESSIN DE LA ROUTE (Map)
        for (i in (drawSegments.size - 1) downTo 0) {
            val (s1, s2, seg) = drawSegments[i]
            // The grass band spans the full width between the two edges; dividing the index by 3
            // alternates the shade in groups of three, so indices 0 to 2 are light and 3 to 5
            // dark.
            drawRect(
                color = if (seg.index / 3 % 2 == 0) Color(0xFF228B22) else Color(0xFF1B6B1B),
                topLeft = Offset(0f, s2.y),
                size = Size(width, s1.y - s2.y)
            )
            // Only segment index 0 gets the checkered texture. Both shaders tile in canvas
            // coordinates, so the pattern stays fixed on screen rather than shrinking with
            // distance.
            if (seg.index == 0) {
                drawTrapezoidBrush(s1.x, s1.y, s1.w, s2.x, s2.y, s2.w, checkersShader)
            } else {
                drawTrapezoidBrush(s1.x, s1.y, s1.w, s2.x, s2.y, s2.w, asphaltShader)
            }
            
            // Petits rumbles aux bords
            val r1 = s1.w * 0.15f
            val r2 = s2.w * 0.15f
            val rColor = if (seg.index / 3 % 2 == 0) Color.Red else Color.White
            drawTrapezoid(s1.x - s1.w - r1, s1.y, r1, s2.x - s2.w - r2, s2.y, r2, rColor)
            drawTrapezoid(s1.x + s1.w, s1.y, r1, s2.x + s2.w, s2.y, r2, rColor)
            
            // --- Placement des Gradins (échelle 5000) ---
            // Visibles des deux côtés
            if (seg.index % 100 == 0) {
                drawSideSprite(s1, imgGradinLeft, -2.8f, 5000f)
                drawSideSprite(s1, imgGradinRight, 2.8f, 5000f)
            }
            
            // --- Placement de l'impact (échelle 3000) ---
            if (seg.index % 450 == 225) {
                drawSideSprite(s1, imgCrash, 2.6f, 3000f)
            }
        }

        // 5. DESSIN DES OBJETS (Obstacles, Adversaires)
        val objectsWithDelta = gameState.gameObjects.map { obj ->
            var delta: Float
            // Les props statiques de piste bouclent avec le circuit
            if (obj.type == ObjectType.BOAR || obj.type == ObjectType.TOOL_LOST) {
                // Boars and lost tools repeat each lap, so both positions are wrapped and an
                // object more than ten segments behind is moved one lap ahead. With a 100000 lap
                // and 200-unit segments, player at 99000 and object at 500 give -98500, then 1500
                // ahead.
                val playerLoopPos = gameState.position % totalTrackLength
                val objLoopZ = obj.z % totalTrackLength
                delta = objLoopZ - playerLoopPos
                if (delta < -roadEngine.segmentLength * 10f) {
                    delta += totalTrackLength
                }
            } else {
                // Les autres véhicules sur piste restent linéaires
                delta = obj.z - gameState.position
            }
            // AI cars use the unwrapped difference, so a car a lap behind the player gets a
            // negative distance.
            obj to delta
        }

        // Only objects between 100 units and the draw distance are kept, then drawn farthest first
        // so closer sprites overlap them.
        objectsWithDelta.filter { it.second > 100f && it.second < roadEngine.drawDistance * roadEngine.segmentLength }
            .sortedByDescending { it.second }
            .forEach { (obj, delta) ->
                val scale = roadEngine.fieldOfView * (height / 2.0f) / delta
                val screenX = (width / 2f) + ((obj.x * roadEngine.roadWidth - gameState.playerX * roadEngine.roadWidth) * scale)
                val screenY = (height / 2f) - ((0f - roadEngine.cameraHeight) * scale)

                if (scale > 0) {
                    when(obj.type) {
                        ObjectType.AI_CAR -> {
                            // The rival image is chosen by spriteResId modulo 3, and a null id
                            // counts as 0, giving the first image. The widths passed below are
                            // world units multiplied by scale.
                            val img = when ((obj.spriteResId ?: 0) % 3) {
                                0 -> imgCar1
                                1 -> imgCar2
                                else -> imgCar3
                            }
                            // largeur du véhicule (850)
                            drawBitmapSprite(screenX, screenY, scale, img, 850f)
                        }
                        ObjectType.BOAR -> {
                            // largeur scale (2200)
                            drawBitmapSprite(screenX, screenY, scale, imgBoar, 2200f)
                        }
                        ObjectType.TOOL_LOST -> {
                            // largeur scale (600)
                            drawBitmapSprite(screenX, screenY, scale, imgTool, 600f)
                        }
                    }
                }
            }

        // 6. AIDE GPS
        drawGPS(width, height, gameState.upcomingCurve)

        // 7. JOUEUR
        drawPlayerCar(width, height, when {
            // A speed below -0.5 shows the crash image and takes precedence over braking.
            gameState.speed < -0.5f -> imgPlayerCrash
            gameState.isBraking -> imgPlayerBrake
            else -> imgPlayer
        })

        // 8. DESSIN DU COMPTE A REBOURS
        val cState = gameState.countdownValue
        // Values 5 down to 1 select the matching light sprite and 0 selects brFv; any value
        // outside 0 to 5 hides the countdown.
        if (cState in 0..5) {
            val img = when (cState) {
                5 -> brF5
                4 -> brF4
                3 -> brF3
                2 -> brF2
                1 -> brF1
                else -> brFv
            }
            // The bitmap is drawn at 70% of its pixel size, centred at 35% of the screen height.
            drawBitmapCentered(width / 2f, height * 0.35f, 0.70f, img) // Taille moyenne visible
        }
    }
}

/**
 * Builds a closed quad from two horizontal edges, each given by centre x and half-width, and fills
 * it with the brush; y1 is the near bottom edge and y2 the far top.
 */
private fun DrawScope.drawTrapezoidBrush(x1: Float, y1: Float, w1: Float, x2: Float, y2: Float, w2: Float, brush: Brush) {
    val path = Path().apply {
        moveTo(x1 - w1, y1); lineTo(x1 + w1, y1)
        lineTo(x2 + w2, y2); lineTo(x2 - w2, y2); close()
    }
    drawPath(path, brush)
}

// Dessin d'un sprite posé sur la route, centré horizontalement sur screenX
private fun DrawScope.drawBitmapSprite(screenX: Float, bottomY: Float, scale: Float, bitmap: ImageBitmap, relativeSizeOnRoad: Float) {
    // Width is world size times perspective scale, height keeps the bitmap aspect, and the bottom
    // centre sits at (screenX, bottomY). Size 850 at scale 0.2 gives 170 px; a 200 by 100 bitmap
    // becomes 85 px tall and starts at (screenX - 85, bottomY - 85).
    val spriteWidth = relativeSizeOnRoad * scale
    val spriteHeight = (bitmap.height.toFloat() / bitmap.width.toFloat() * spriteWidth)

    drawImage(
        image = bitmap,
        dstOffset = IntOffset((screenX - spriteWidth / 2f).toInt(), (bottomY - spriteHeight).toInt()),
        dstSize = IntSize(spriteWidth.toInt(), spriteHeight.toInt())
    )
}

private fun DrawScope.drawSideSprite(p: ScreenPoint, bitmap: ImageBitmap, roadSideOffset: Float, relativeSize: Float) {
    // The side offset is in multiples of the projected half-width, so a sprite keeps its place
    // beside the road as it narrows with distance.
    val sideX = p.x + (roadSideOffset * p.w)
    drawBitmapSprite(sideX, p.y, p.scale, bitmap, relativeSize)
}

private fun DrawScope.drawBitmapCentered(centerX: Float, centerY: Float, screenScale: Float, bitmap: ImageBitmap) {
    // Sizes are truncated to whole pixels before halving for the centre offset.
    val w = (bitmap.width * screenScale).toInt()
    val h = (bitmap.height * screenScale).toInt()
    drawImage(
        image = bitmap,
        dstOffset = IntOffset((centerX - w / 2).toInt(), (centerY - h / 2).toInt()),
        dstSize = IntSize(w, h)
    )
}

private fun DrawScope.drawPlayerCar(width: Float, height: Float, bitmap: ImageBitmap) {
    // On a 1080 px wide screen the car is about 302 px wide, with height from the bitmap aspect,
    // and its bottom sits at 96% of the screen height.
    val carW = width * 0.28f // 28% de la largeur d'écran, bien proportionné
    val carH = bitmap.height.toFloat() / bitmap.width.toFloat() * carW

    // On cale l'image en bas au centre, à 4% du bord bas
    drawImage(
        image = bitmap,
        dstOffset = IntOffset((width / 2f - carW / 2f).toInt(), (height * 0.96f - carH).toInt()),
        dstSize = IntSize(carW.toInt(), carH.toInt())
    )
}

private fun DrawScope.drawGPS(width: Float, height: Float, curve: Float) {
    // Otherwise an open chevron stroked 12 px wide points right near the right edge for positive
    // curves and left near the left edge for negative ones.
    if (abs(curve) < 0.8f) return // Pas d'alerte si tout droit
    val alpha = 0.7f
    val color = Color.Yellow.copy(alpha = alpha)
    
    // Un triangle qui pointe dans la direction
    val path = Path()
    if (curve > 0) {
        // Virage à Droite
        path.moveTo(width * 0.8f, height * 0.2f)
        path.lineTo(width * 0.9f, height * 0.25f)
        path.lineTo(width * 0.8f, height * 0.3f)
    } else {
        // Virage à Gauche
        path.moveTo(width * 0.2f, height * 0.2f)
        path.lineTo(width * 0.1f, height * 0.25f)
        path.lineTo(width * 0.2f, height * 0.3f)
    }
    drawPath(path, color, style = Stroke(12f))
}

/**
 * Same quad as drawTrapezoidBrush but filled with a solid color; the curbs use it.
 */
private fun DrawScope.drawTrapezoid(x1: Float, y1: Float, w1: Float, x2: Float, y2: Float, w2: Float, color: Color) {
    val path = Path().apply {
        moveTo(x1 - w1, y1); lineTo(x1 + w1, y1)
        lineTo(x2 + w2, y2); lineTo(x2 - w2, y2); close()
    }
    drawPath(path, color)
}
