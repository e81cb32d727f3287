/*
 * Segments an RGB image with a level-set function phi that is positive inside the region and is
 * moved by a curvature term, an area term and per-pixel log-likelihoods from inside and outside
 * color models. `updatePhi` refits constant color models from soft masks of the current phi, takes
 * one explicit step and scores the result with the matching energy. `main` repeats this 300 times
 * and shows and writes each frame. Finite-difference helpers read neighbors through the Repeat
 * access mode, and conversion helpers move images to scalismo for a distance transform.
 */
package faces.segmentation

import java.io.File

import scalismo.common.Scalar
import scalismo.faces.color.RGB
import scalismo.faces.gui.GUIBlock._
import scalismo.faces.gui.ImagePanel
import scalismo.faces.image.AccessMode.Repeat
import scalismo.faces.image.{PixelImage, PixelImageDomain}
import scalismo.faces.io.PixelImageIO
import scalismo.faces.sampling.face.evaluators.HistogramRGB
import scalismo.faces.utils.LanguageUtilities
import scalismo.geometry.{IntVector, IntVector2D, Point, Vector, _2D}
import scalismo.image.{DiscreteImageDomain, DiscreteScalarImage}
import scalismo.image.filter.DiscreteImageFilter
import scalismo.mesh.Interpolator
import scalismo.sampling.DistributionEvaluator
import scalismo.utils.Random
import scala.reflect.ClassTag

/** works in the canonical image domain */
object CurveEvolutionOnImage {

  /**
   * The domain starts at the origin with unit spacing, so point coordinates equal pixel indices
   * and the lookup reads the source pixel directly after truncation.
   */
  def discreteScalarImageFromPixelImage[A: Scalar: ClassTag](pixelImage: PixelImage[A]): DiscreteScalarImage[_2D, A] = {
    val domain = DiscreteImageDomain(Point(0, 0), Vector(1, 1), IntVector(pixelImage.width, pixelImage.height))
    DiscreteScalarImage(domain, (p: Point[_2D]) => pixelImage(p.x.toInt, p.y.toInt))
  }

  /**
   * Scales each pixel index by the domain spacing; for images built by
   * `discreteScalarImageFromPixelImage` the spacing is 1, so the round trip keeps indices
   * unchanged.
   */
  def pixelImageFromDiscreteScalarImage[A: ClassTag](scalarImage: DiscreteScalarImage[_2D, A]): PixelImage[A] = {
    val domain = PixelImageDomain(scalarImage.domain.size(0), scalarImage.domain.size(1))
    PixelImage(domain, (x, y) => scalarImage(new IntVector2D((x * scalarImage.domain.spacing(0)).toInt, (y * scalarImage.domain.spacing(1)).toInt)))
  }

  /**
   * Runs scalismo's distance transform on the integer label image and widens its Float result to
   * Double.
   */
  def phiFromImage(label: PixelImage[Int]): PixelImage[Double] = {
    val discreteScalarImage = discreteScalarImageFromPixelImage(label)
    val distanceImage:DiscreteScalarImage[_2D,Float] = DiscreteImageFilter.distanceTransform[_2D](discreteScalarImage)
    pixelImageFromDiscreteScalarImage(distanceImage).map(_.toDouble)
  }

  private def makeVector(x: Double, y: Double): Vector[_2D] = Vector(x.toFloat, y.toFloat)

  /**
   * Turns both models into per-pixel log-likelihood images once, then scores them with the
   * overload below.
   */
  def vcEnergy[Pixel](
    phi: PixelImage[Double],
    image: PixelImage[Pixel],
    lengthParameter: Double,
    areaParameter: Double,
    insideModel: DistributionEvaluator[Pixel],
    outsideModel: DistributionEvaluator[Pixel]
  ): Double = {
    val in = image.map(s => insideModel.logValue(s))
    val out = image.map(s => outsideModel.logValue(s))
    vcEnergy(phi, image, lengthParameter, areaParameter, in, out)
  }

  /**
   * Sums lengthParameter*delta(phi)*|grad phi| + areaParameter*H(phi) - in*H - out*(1-H) over all
   * pixels with eps 1; at phi=0 delta is 1/pi (about 0.318) and H is 0.5, so a boundary pixel adds
   * both likelihoods at half weight.
   */
  def vcEnergy[Pixel](
                       phi: PixelImage[Double],
                       image: PixelImage[Pixel],
                       lengthParameter: Double,
                       areaParameter: Double,
                       in: PixelImage[Double],
                       out: PixelImage[Double]
                     ): Double = {

    val delta = diracEps(1) _
    val heaviside = heavisideEps(1) _
    // Buffered so the gradient norm is computed once rather than on every pixel lookup.
    val lengthGradPhi = grad(phi).map(_.norm2).buffer

    PixelImage(phi.width, phi.height, (x,y) => {
      val f = phi(x,y)
      val d = delta(f)
      val h = heaviside(f)
      val g = lengthGradPhi(x,y)
      val i = in(x,y)
      val o = out(x,y)
      lengthParameter * d * g + areaParameter * h - i * h - o * (1.0 - h) // return value for data term depends on pre-defined sign of phi = inside!
    }).values.sum
  }

  /**
   * Precomputes the log-likelihood images before delegating, so each model is evaluated once per
   * pixel.
   */
  def evolveSingleStep[Pixel](
                               phi: PixelImage[Double],
                               image: PixelImage[Pixel],
                               dt: Double,
                               lengthParameter: Double,
                               areaParameter: Double,
                               insideModel: DistributionEvaluator[Pixel],
                               outsideModel: DistributionEvaluator[Pixel]
                             ): PixelImage[Double] = {
    require(phi.domain == image.domain, "segmentation curve not defined on whole image")

    val in = image.map(s => insideModel.logValue(s))
    val out = image.map(s => outsideModel.logValue(s))
    evolveSingleStep(phi, image, dt, lengthParameter, areaParameter, in, out)
  }

  /**
   * One explicit Euler step phi + dt*delta(phi)*(lengthParameter*curvature - areaParameter + in -
   * out); where the inside log-likelihood exceeds the outside one, phi rises and the pixel moves
   * toward the inside.
   */
  def evolveSingleStep[Pixel](
    phi: PixelImage[Double],
    image: PixelImage[Pixel],
    dt: Double,
    lengthParameter: Double,
    areaParameter: Double,
    in: PixelImage[Double],
    out: PixelImage[Double]
  ): PixelImage[Double] = {

    require(phi.domain == image.domain, "segmentation curve not defined on whole image")

    // Uses eps 10, much wider than the energy's eps 1: delta is 1/(10*pi), about 0.0318, at phi=0
    // and half that at phi=10, so pixels away from the zero level still move.
    val delta = diracEps(10) _
    val curvaturePhi = curvature(phi)
    PixelImage(phi.width, phi.height, (x,y) => {
      phi(x,y) + dt * delta(phi(x,y)) * (lengthParameter * curvaturePhi(x,y) - areaParameter + in(x,y) - out(x,y)) // minus areaParameter because pre-defined sign of phi = inside
    }).buffer
  }

  /**
   * Central differences with half weights; neighbors outside the image come from the Repeat access
   * mode.
   */
  def grad(image: PixelImage[Double]): PixelImage[Vector[_2D]] = {
    val I = image.withAccessMode(Repeat())
    PixelImage(image.domain, (x, y) => {
      val gx = (I(x + 1, y) - I(x - 1, y)) / 2.0
      val gy = (I(x, y + 1) - I(x, y - 1)) / 2.0

      Vector(gx.toFloat, gy.toFloat)
    }).buffer
  }

  /**
   * Forward differences, paired with the backward ones in `divM` by `curvature`.
   */
  def gradP(image: PixelImage[Double]): PixelImage[Vector[_2D]] = { //computes forward differences
    val I = image.withAccessMode(Repeat())
    PixelImage(image.domain, (x, y) => {
      val gx = (I(x + 1, y) - I(x, y))
      val gy = (I(x, y + 1) - I(x, y))

      Vector(gx.toFloat, gy.toFloat)
    }).buffer
  }

  def gradM(image: PixelImage[Double]): PixelImage[Vector[_2D]] = { //computes backward differences (different numerical grad for divergence)
    val I = image.withAccessMode(Repeat())
    PixelImage(image.domain, (x, y) => {
      val gx = (I(x, y) - I(x - 1, y))
      val gy = (I(x, y) - I(x, y - 1))

      Vector(gx.toFloat, gy.toFloat)
    }).buffer
  }

  /**
   * Central-difference divergence of a vector field, using only the x component horizontally and
   * the y component vertically.
   */
  def div(image: PixelImage[Vector[_2D]]): PixelImage[Double] = {
    val I = image.withAccessMode(Repeat())
    PixelImage(image.domain, (x, y) => {

      val cx = (I(x + 1, y).x - I(x - 1, y).x) / 2.0
      val cy = (I(x, y + 1).y - I(x, y - 1).y) / 2.0

      cx + cy
    }).buffer
  }

  def divM(image: PixelImage[Vector[_2D]]): PixelImage[Double] = { //computes backward differences (different numerical grad for divergence)
    val I = image.withAccessMode(Repeat())
    PixelImage(image.domain, (x, y) => {

      val cx = I(x, y).x - I(x - 1, y).x
      val cy = I(x, y).y - I(x, y - 1).y
      cx + cy
    }).buffer
  }

  /** curvature with gradient normalization */
  def curvature(image: PixelImage[Double]): PixelImage[Double] = {
    // Computes div(grad phi / |grad phi|) as forward differences normalized, then backward
    // divergence via `divM`; each normalizer mixes one forward and one central component, and eta
    // keeps it positive, so in a flat region the normalized gradient is 0 instead of 0/0.
    val grad0Phi = grad(image)
    val gradPPhi = gradP(image)
    val gradMPhi = gradM(image)
    val eta = 0.00000001f
    //eta is a Float, so eta*eta is computed in Float
    val normX = PixelImage(image.width, image.height, (x, y) => {
      val gx = gradPPhi(x, y).x
      val gy = grad0Phi(x, y).y
      math.sqrt(eta * eta + gx * gx + gy * gy)
    }).buffer.withAccessMode(Repeat())

    val normY = PixelImage(image.width, image.height, (x, y) => {
      val gx = grad0Phi(x, y).x
      val gy = gradPPhi(x, y).y
      math.sqrt(eta * eta + gx * gx + gy * gy)
    }).buffer.withAccessMode(Repeat())

    val normGradPhi = PixelImage(image.width, image.height, (x, y) => {

      val ngx = gradPPhi(x, y).x / normX(x, y)
      val ngy = gradPPhi(x, y).y / normY(x, y)
      Vector(ngx.toFloat, ngy.toFloat)

    }).buffer.withAccessMode(Repeat())

    divM(normGradPhi).buffer.withAccessMode(Repeat())
  }

  /**
   * Equals (1/pi)*eps/(eps^2 + x^2), the derivative of `heavisideEps` for the same eps; its peak
   * at x=0 is 1/(pi*eps).
   */
  def diracEps(eps: Double)(x: Double): Double = {
    0.5 * (2 / math.Pi / (eps + x * x / eps))
  }

  /**
   * Smooth step from 0 to 1 with value 0.5 at x=0; at x=eps it gives 0.75.
   */
  def heavisideEps(eps: Double)(x: Double): Double = {
    0.5 * (1.0 + (2 / math.Pi) * math.atan(x / eps))
  }

  /**
   * Rescales the smooth step to the range (-1, 1), 0 at x=0.
   */
  def signumEps(eps: Double)(x: Double): Double = 2 * heavisideEps(eps)(x) - 1

  class ConstantModel(value: RGB) extends DistributionEvaluator[RGB] {
    /**
     * Negative squared color distance: 0 at the stored color and more negative farther away, so
     * the pixel closest to `value` scores highest.
     */
    override def logValue(sample: RGB): Double = {
      -math.pow((sample - value).norm, 2)
    }
  }

  /**
   * Weights each pixel by the Double mask, so soft masks such as H(phi) give fractional
   * contributions to the mean.
   */
  def estimateConstantModel(image: PixelImage[RGB], mask: PixelImage[Double])(implicit pixOps: Interpolator[RGB]): DistributionEvaluator[RGB] = {
    require(image.domain == mask.domain, "mask must match image size")

    val mean = estimateMeanColor(image, mask)
    new ConstantModel(mean)
  }

  def estimateHistModel(image: PixelImage[RGB], mask: PixelImage[Boolean]): DistributionEvaluator[RGB] = {
    require(image.domain == mask.domain, "mask must match image size")

    // Pairs mask and pixel by position in the flattened arrays, keeping the colors whose mask
    // entry is true.
    val imgSeq = image.toArray
    val maskSeq = mask.toArray
    val masked = maskSeq.zip(imgSeq).filter(b => b._1)
    val colors = masked.map(b=>b._2).toSeq

    HistogramRGB(colors, 5,1)
  }

  /**
   * Weighted mean color; an all-zero mask leaves weight 0, so the division gives non-finite
   * components.
   */
  def estimateMeanColor(image: PixelImage[RGB], mask: PixelImage[Double]): RGB = {
    var sum = RGB(0.0, 0.0, 0.0)
    var weight: Double = 0

    for ((c, m) <- image.zip(mask).values) {
      sum = sum + (c * m.toFloat)
      weight += m
    }

    sum / weight.toFloat
  }

  // use distance transform here to get a correct init phi?
  def circleInit(w: Int, h: Int, multiplier: Double): PixelImage[Double] = {
    // Disc of radius w/4 (integer division) about (w/2, h/2), positive inside; for w=h=50, pixel
    // (25,25) gets multiplier*12.
    PixelImage(w, h, (x, y) => {
      val d = (Point(x, y) - Point(w / 2, h / 2)).norm
      multiplier * (w / 4 - d)
    })
  }

  /**
   * Tiles an nCircles by nCircles grid of discs of radius wStepSize/3, each centered in its cell;
   * for w=400 and nCircles=40 the step is 10 and pixel x=13 rounds 0.8 to cell 1, centered at 15.
   */
  def circleGridInit(w: Int, h: Int, multiplier: Double, nCircles: Int): PixelImage[Double] = {
    val wStepSize=w.toFloat/nCircles
    val hStepSize=h.toFloat/nCircles

    PixelImage(w, h, (x, y) => {
      val xOffset = Math.round(x/wStepSize - 0.5)
      val yOffset = Math.round(y/hStepSize - 0.5)
      val circleCenter = Point(xOffset*wStepSize+wStepSize/2, yOffset*hStepSize+hStepSize/2)
      val d = (Point(x, y) - circleCenter).norm
      // 3 ... to have some valid pixels in phi at the beginning
      multiplier * (wStepSize/3 - d)
    })
  }

  def updatePhi(mu: Double, nu: Double, dt: Double, image: PixelImage[RGB], phi: PixelImage[Double], energy: Double): (PixelImage[Double], Double) = {
    // Soft masks H(phi) and 1-H(phi) split each pixel between inside and outside before the mean
    // colors are fitted.
    val insideModel = estimateConstantModel(image, phi.map(f => heavisideEps(1)(f)))
    val outsideModel = estimateConstantModel(image, phi.map(f => 1 - heavisideEps(1)(f)))

    val phiUpdate = evolveSingleStep(phi, image, dt, mu, nu, insideModel, outsideModel)
    // The energy is evaluated on the updated phi but with models fitted to the previous phi.
    val energyUpdate = vcEnergy(phiUpdate, image, mu, nu, insideModel, outsideModel)
    (phiUpdate, energyUpdate)
  }

  /**
   * Pushes psi toward unit gradient norm by adding sign(phi)*(1-|grad psi|) each pass, with the
   * sign taken from the starting phi every time, so the sign of each pixel's correction stays
   * fixed.
   */
  def reinitializePhi(phi: PixelImage[Double], iterations: Int): PixelImage[Double] = {
    def update(psi: PixelImage[Double]): PixelImage[Double] = {
      val gradPsi = grad(psi)
      PixelImage(psi.width, psi.height, (x, y) => {
        psi(x, y) + math.signum(phi(x, y)) * (1 - gradPsi(x, y).norm)
      }).buffer
    }
    LanguageUtilities.iterate(phi, iterations)(update)
  }

  def labelImage(mu: Double, nu: Double, dt: Double, image: PixelImage[RGB],
                 label: PixelImage[Int], in: PixelImage[Double],
                 out: PixelImage[Double], valEnergy: Double,
                 iterations: Int)(implicit rnd: Random): PixelImage[Int] = {
    val w = label.width
    val h = label.height

    // init var phi
    var varPhi = circleGridInit(w, h, 1, 40)

    // `1 until iterations` runs iterations-1 steps.
    for (i <- 1 until ( iterations ) ) {
      varPhi = evolveSingleStep(varPhi, image, dt, mu, nu, in, out)
    }
    // Thresholds phi at zero: positive pixels become label 1, all others 0.
    varPhi.map(f=> if(f > 0) 1 else 0)
  }

  def main(args: Array[String]): Unit = {
    scalismo.initialize()

    // Thresholds a disc-shaped phi into a 50 by 50 binary label image.
    val phiInitLabel = CurveEvolutionOnImage.circleInit(50, 50, 0.05).map(f => if(f > 0) 1 else 0)
    PixelImageIO.write(phiInitLabel.map(f => RGB(f)), new File("/tmp/phiInitLabel.png"))
    val phiInitLabelScalismo = CurveEvolutionOnImage.discreteScalarImageFromPixelImage(phiInitLabel)

    // Interpolates the label with degree 3, differentiates, and marks points whose gradient norm
    // exceeds 0.2 as edges.
    val edges = phiInitLabelScalismo.interpolate(3).differentiate.andThen{p:Vector[_2D] => if (p.norm > 0.2) 1f else 0f}
    val edgeImage = DiscreteScalarImage(phiInitLabelScalismo.domain, edges)
    val distanceImage = DiscreteImageFilter.distanceTransform[_2D](edgeImage)

    PixelImageIO.write(CurveEvolutionOnImage.pixelImageFromDiscreteScalarImage(edgeImage).map(p => RGB(p)), new File("/tmp/edgeImage.png"))
    // Absolute distances are divided by 50 to fit the color range when written.
    PixelImageIO.write(CurveEvolutionOnImage.pixelImageFromDiscreteScalarImage(distanceImage).map(p => RGB(math.abs(p)/50)), new File("/tmp/edges.png"))

    val mu = 6502.5
    val nu = 0.0
    val dt = 0.5

    // Reads the first argument or a fallback path, clamps colors and scales them to 0..255, the
    // range the color models and mu work on.
    val image = PixelImageIO.read[RGB](new File(args.headOption.getOrElse("/home/segmentation-user/work/chanvese/challangingDB/face_0001.png"))).get.map(_.clamped).map(_ * 255)
    PixelImageIO.write(image, new File("/tmp/seg-image.png")).get

    val w = image.width
    val h = image.height

    val phiView = ImagePanel(image)
    val segView = ImagePanel(image)
    shelf(phiView, segView).displayIn("VC Segmentation")

    var phi = circleGridInit(w, h, 1.0, 40)
    // Starts at positive infinity, since no energy exists before the first update.
    var energy = Double.PositiveInfinity

    def visualize(phi: PixelImage[Double], energy: Double, i: Int): Unit = {
      // Mean colors are divided back by 255 to the display range before drawing.
      val inside = CurveEvolutionOnImage.estimateMeanColor(image, phi.map(f => heavisideEps(1)(f)))/255.0
      val outside = CurveEvolutionOnImage.estimateMeanColor(image, phi.map(f => 1 - heavisideEps(1)(f)))/255.0
      val phiImage = VariationalSegmentation.visualizeSegmentation(phi, inside, outside)
      phiView.updateImage(phiImage)
      // Frames are numbered with three digits so the files sort in iteration order.
      PixelImageIO.write(phiImage, new File(f"/tmp/seg-it-$i%03d.png"))

      val phiImageLevel = VariationalSegmentation.visualizeSegmentationLevelset(phi)
      segView.updateImage(phiImageLevel)
      PixelImageIO.write(phiImageLevel, new File(f"/tmp/lev-it-$i%03d.png"))

      println(s"iteration $i, E=$energy")

    }

    visualize(phi, energy, 0)

    // Runs 299 updates, each feeding the previous phi into `updatePhi` and showing the new frame.
    for (i <- 1 until 300) {
      val pe = updatePhi(mu, nu, dt, image, phi, energy)
      phi = pe._1
      energy = pe._2
      visualize(phi, energy, i)
    }

  }

  /**
   * Builds an image whose pixel function prints the pixel; `buffer` forces each pixel to be
   * evaluated, and the resulting image is discarded.
   */
  def printImage[A](image: PixelImage[A]): Unit = PixelImage(image.width, image.height, (x,y) => {
    val f = image(x, y)
    println(s"($x, $y)=$f")
  }).buffer

}
