/*
 * Runs the level-set segmentation functions from CurveEvolutionOnImage on small synthetic images,
 * chiefly a 40×40 skin-coloured square on sky. Each test checks exact values worked out by hand
 * (finite differences, smoothed steps, energies, signed distances, colour models), so a changed
 * formula shows up as a numeric mismatch. The immutable fields skin, sky, image and inSquare are
 * shared by several tests, and inSquare is the ground truth that evolved phi and the coloured
 * segmentation are checked against.
 */
package faces.segmentation

import faces.segmentation.CurveEvolutionOnImage._
import org.junit.Assert._
import org.junit.Test
import scalismo.faces.color.RGB
import scalismo.faces.image.PixelImage
import scalismo.geometry.{IntVector, Vector, _2D}
import scalismo.utils.Random

class CurveEvolutionOnImageTest {
  private val skin = RGB(0.9, 0.6, 0.5)
  private val sky = RGB(0.1, 0.2, 0.5)
  /**
   * Half-open bounds select pixels 13 to 25 on each axis, a 13×13 square that keeps clear of the
   * border.
   */
  private def inSquare(x: Int, y: Int) = x >= 13 && x < 26 && y >= 13 && y < 26
  /** a skin square on sky, scaled to 0..255 as main does */
  private val image = PixelImage(40, 40, (x, y) => (if (inSquare(x, y)) skin else sky) * 255)
  /**
   * Vector is a plain class without value equality, so its components are compared one by one
   * within 1e-9.
   */
  private def assertVector(x: Double, y: Double, v: Vector[_2D]): Unit = {
    assertEquals(x, v.x, 1e-9)
    assertEquals(y, v.y, 1e-9)
  }

  @Test def programSegmentsTheTwoColours(): Unit = {
    var phi = circleGridInit(40, 40, 1.0, 40)
    for (_ <- 1 to 20) phi = updatePhi(6502.5, 0.0, 0.5, image, phi, Double.PositiveInfinity)._1
    // The heaviside of phi and its complement weight the mean colours, and dividing by 255 brings
    // them back to the [0, 1] scale of skin and sky.
    val inside = estimateMeanColor(image, phi.map(f => heavisideEps(1)(f))) / 255.0
    val outside = estimateMeanColor(image, phi.map(f => 1 - heavisideEps(1)(f))) / 255.0
    val seg = VariationalSegmentation.visualizeSegmentation(phi, inside, outside)
    // each region shows its own mean colour
    for (y <- 0 until 40; x <- 0 until 40) assertTrue((seg(x, y) - (if (inSquare(x, y)) skin else sky)).norm < 0.05)

    val level = VariationalSegmentation.visualizeSegmentationLevelset(phi)
    val values = phi.values
    // indexOf takes the first pixel holding each extreme; the level image must be black there for
    // the minimum and white for the maximum.
    assertEquals(RGB(0), level.values(values.indexOf(values.min)))
    assertEquals(RGB(1), level.values(values.indexOf(values.max)))
  }

  @Test def conversionsKeepPixelPositions(): Unit = {
    // The label x + 10y is distinct for every pixel, so reading 12 at IntVector(2, 1) shows that
    // the first index is x.
    val labels = PixelImage(3, 2, (x, y) => x + 10 * y)
    val discrete = discreteScalarImageFromPixelImage(labels)
    assertEquals(12, discrete(IntVector(2, 1)))
    assertEquals(labels.values, pixelImageFromDiscreteScalarImage(discrete).values)
  }

  @Test def phiIsTheSignedDistanceToTheLabels(): Unit = {
    // A lone labelled centre pixel gets -1, (0, 3) is 3 pixels away, and the corner (0, 0) is 3
    // steps on each axis, giving √18.
    val phi = phiFromImage(PixelImage(7, 7, (x, y) => if (x == 3 && y == 3) 1 else 0))
    assertEquals(-1.0, phi(3, 3), 1e-6)
    assertEquals(3.0, phi(0, 3), 1e-6)
    assertEquals(math.sqrt(18), phi(0, 0), 1e-6)
  }

  @Test def energySumsLengthAreaAndDataTerms(): Unit = {
    val zeros = PixelImage(3, 1, (_, _) => 0.0)
    // |grad phi|² is 1/4, 1, 1/4 and the dirac 1/π, 1/2π, 1/5π
    assertEquals(10 * 0.8 / math.Pi, vcEnergy(PixelImage(3, 1, (x, _) => x.toDouble), zeros, 10, 0, zeros, zeros), 1e-9)
    // on phi = 0 the heaviside is 1/2, so each pixel adds (2 - 0 + 1) / 2
    val red = PixelImage(2, 2, (_, _) => RGB(1, 0, 0))
    val flat = red.map(_ => 0.0)
    // Four pixels of 3/2 each give 6.
    assertEquals(6.0, vcEnergy(flat, red, 10, 2, new ConstantModel(RGB(1, 0, 0)), new ConstantModel(RGB(0, 0, 0))), 1e-9)
  }

  @Test def stepMovesPhiByTheDataTerm(): Unit = {
    val red = PixelImage(3, 3, (_, _) => RGB(1, 0, 0))
    val next = evolveSingleStep(red.map(_ => 0.0), red, 2, 10, 0.5, new ConstantModel(RGB(1, 0, 0)), new ConstantModel(RGB(0, 0, 0)))
    // curvature 0 on a flat phi, dirac 1/10π: 2 / 10π * (0 - 0.5 + 0 + 1)
    for (v <- next.values) assertEquals(1 / (10 * math.Pi), v, 1e-9)
  }

  @Test def finiteDifferences(): Unit = {
    // For phi = x² + 2y at (1, 1), central differences give (2, 2), forward (3, 2) and backward
    // (1, 2); at (0, 0) the expected (0.5, 1) matches repeating the edge pixel.
    val phi = PixelImage(4, 3, (x, y) => x * x + 2.0 * y)
    assertVector(2, 2, grad(phi)(1, 1))
    assertVector(0.5, 1, grad(phi)(0, 0))
    assertVector(3, 2, gradP(phi)(1, 1))
    assertVector(1, 2, gradM(phi)(1, 1))
    val field = PixelImage(4, 3, (x, y) => Vector(x * x, y))
    // For the field (x², y) at (1, 1), the central divergence is (4 - 0)/2 + (2 - 0)/2 = 3 and the
    // backward one is (1 - 0) + (1 - 0) = 2.
    assertEquals(3.0, div(field)(1, 1), 1e-9)
    assertEquals(2.0, divM(field)(1, 1), 1e-9)
    assertEquals(0.0, curvature(phi.map(_ => 1.0))(1, 1), 0)
    // 5 pixels from the centre of a circle where phi is positive inside: about -1/5
    assertEquals(-0.2, curvature(circleInit(41, 41, 1))(20, 25), 0.01)
  }

  @Test def smoothedStepFunctions(): Unit = {
    assertEquals(0.5, heavisideEps(2)(0), 1e-12)
    assertEquals(0.75, heavisideEps(2)(2), 1e-12)
    assertEquals(0.25, heavisideEps(2)(-2), 1e-12)
    // diracEps must agree with a central difference of heavisideEps over a step of 0.0002.
    assertEquals((heavisideEps(2)(1.3001) - heavisideEps(2)(1.2999)) / 0.0002, diracEps(2)(1.3), 1e-6)
    assertEquals(0.0, signumEps(2)(0), 1e-12)
    assertEquals(0.5, signumEps(2)(2), 1e-12)
  }

  @Test def colourModels(): Unit = {
    val twoPixels = PixelImage(2, 1, (x, _) => if (x == 0) RGB(1, 0, 0) else RGB(0, 0, 1))
    assertEquals(-2.0, new ConstantModel(RGB(1, 0, 0)).logValue(RGB(0, 0, 1)), 1e-12)
    val weights = PixelImage(2, 1, (x, _) => 1.0 + 2 * x)
    // Weights 1 and 3 on red and blue give (1·red + 3·blue)/4 = (0.25, 0, 0.75).
    assertEquals(RGB(0.25, 0, 0.75), estimateMeanColor(twoPixels, weights))
    assertEquals(-1.125, estimateConstantModel(twoPixels, weights).logValue(RGB(1, 0, 0)), 1e-12)
    val hist = estimateHistModel(twoPixels, PixelImage(2, 1, (x, _) => x == 0))
    // Only the red pixel is selected, so red's bin scores 2 of 126 and blue's empty bin 1 of 126.
    assertEquals(math.log(2.0 / 126), hist.logValue(RGB(1, 0, 0)), 1e-12)
    assertEquals(math.log(1.0 / 126), hist.logValue(RGB(0, 0, 1)), 1e-12)
  }

  @Test def sizesMustMatch(): Unit = {
    val small = PixelImage(2, 2, (_, _) => 0.0)
    val model = new ConstantModel(RGB(0))
    // Each call pairs the 40×40 image with 2×2 inputs (phi, models given as images, weights or a
    // mask) and expects IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => evolveSingleStep(small, image, 1, 1, 1, model, model))
    assertThrows(classOf[IllegalArgumentException], () => evolveSingleStep(small, image, 1, 1, 1, small, small))
    assertThrows(classOf[IllegalArgumentException], () => estimateConstantModel(image, small))
    assertThrows(classOf[IllegalArgumentException], () => estimateHistModel(image, small.map(_ => true)))
  }

  @Test def initialLevelSets(): Unit = {
    val circle = circleInit(50, 50, 0.05)
    assertEquals(0.6, circle(25, 25), 1e-12)
    // Twelve pixels from the centre phi is exactly 0, so that radius is the zero level.
    assertEquals(0.0, circle(37, 25), 1e-12)
    val grid = circleGridInit(40, 40, 1, 4)
    // Four circles per axis give cells 10 pixels wide, centred at 5, 15, 25 and 35.
    assertEquals(10.0 / 3, grid(15, 5), 1e-6)
    // x = 10 lies in the cell centred at 15
    assertEquals(10.0 / 3 - 5, grid(10, 5), 1e-6)
  }

  @Test def updateMovesPhiTowardsTheColours(): Unit = {
    val phi = circleInit(40, 40, 0.05)
    val (next, energy) = updatePhi(0, 0, 1, image, phi, 0)
    // With the first two weights zero only the data terms act, so phi must rise at (20, 20) inside
    // the square and not at (20, 28) or (0, 0) outside it.
    for ((x, y) <- Seq((20, 20), (20, 28), (0, 0))) assertEquals(inSquare(x, y), next(x, y) > phi(x, y))
    // the energy of the new phi under the models fitted to the old one
    val inside = estimateConstantModel(image, phi.map(heavisideEps(1)))
    val outside = estimateConstantModel(image, phi.map(f => 1 - heavisideEps(1)(f)))
    // The tolerance is relative to the energy's size.
    assertEquals(vcEnergy(next, image, 0, 0, inside, outside), energy, 1e-9 * math.abs(energy))
  }

  @Test def reinitializationStepsPsiTowardsASignedDistance(): Unit = {
    // a signed distance stays put away from the border; a flatter phi gets steeper on both sides
    val distance = PixelImage(10, 1, (x, _) => x - 4.5)
    // Indices 2 to 7 keep the comparison away from the border.
    assertEquals(distance.values.slice(2, 8), reinitializePhi(distance, 2).values.slice(2, 8))
    val flat = distance.map(_ / 2)
    // With slope 1/2, one step moves each value 0.5 further from zero: -0.75 becomes -1.25 and
    // 0.25 becomes 0.75.
    assertEquals(Seq(-1.25, -0.75, 0.75, 1.25), reinitializePhi(flat, 1).values.slice(3, 7))
  }

  @Test def labelsArePositivePhi(): Unit = {
    implicit val rnd: Random = Random(42)
    val zeros = image.map(_ => 0.0)
    val left = PixelImage(40, 40, (x, _) => if (x < 20) 100.0 else -100.0)
    val labels = labelImage(0, 0, 1, image, left.map(_ => 0), left, zeros, 0, 20)
    // The returned labels must be 1 exactly where the phi given as left is positive, the half with
    // x < 20.
    assertEquals(left.map(v => if (v > 0) 1 else 0).values, labels.values)
    // one iteration runs no step
    val start = circleGridInit(40, 40, 1, 40).map(f => if (f > 0) 1 else 0)
    assertEquals(start.values, labelImage(0, 0, 1, image, start, left, zeros, 0, 1).values)
  }

  @Test def printImagePrintsEveryPixel(): Unit = {
    val out = new java.io.ByteArrayOutputStream
    // Console.withOut captures the output: one "(x, y)=value" line per pixel, row by row.
    Console.withOut(out)(printImage(PixelImage(2, 1, (x, _) => x * 5)))
    assertEquals("(0, 0)=0\n(1, 0)=5\n", out.toString)
  }
}
