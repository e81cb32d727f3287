// Stand-in for the scalismo library, written from this project's callers: only the members that
// faces.segmentation calls, 2D only. The real library is not served here.

package object scalismo {
  /** The stand-in has no native libraries, so there is nothing to load. */
  def initialize(): Unit = ()
}

package scalismo.common {
  trait Scalar[A] { def toDouble(a: A): Double }

  object Scalar {
    implicit val intScalar: Scalar[Int] = (a: Int) => a.toDouble
    implicit val floatScalar: Scalar[Float] = (a: Float) => a.toDouble
  }
}

package scalismo.geometry {
  trait _2D

  class Point[D](val x: Double, val y: Double) {
    def -(p: Point[D]): Vector[D] = new Vector[D](x - p.x, y - p.y)
  }

  object Point { def apply(x: Double, y: Double): Point[_2D] = new Point[_2D](x, y) }

  class Vector[D](val x: Double, val y: Double) {
    def apply(i: Int): Double = if (i == 0) x else y
    def norm2: Double = x * x + y * y
    def norm: Double = math.sqrt(norm2)
    override def toString: String = s"Vector($x, $y)"
  }

  object Vector { def apply(x: Double, y: Double): Vector[_2D] = new Vector[_2D](x, y) }

  class IntVector[D](val i: Int, val j: Int) { def apply(k: Int): Int = if (k == 0) i else j }

  class IntVector2D(i: Int, j: Int) extends IntVector[_2D](i, j)

  object IntVector { def apply(i: Int, j: Int): IntVector[_2D] = new IntVector2D(i, j) }
}

package scalismo.image {
  import scalismo.common.Scalar
  import scalismo.geometry.{IntVector, Point, Vector}

  case class DiscreteImageDomain[D](origin: Point[D], spacing: Vector[D], size: IntVector[D]) {
    def point(i: Int, j: Int): Point[D] = new Point[D](origin.x + spacing.x * i, origin.y + spacing.y * j)
  }

  /** Samples in x-fastest order: index i + j * size(0). */
  class DiscreteScalarImage[D, A](val domain: DiscreteImageDomain[D], val data: IndexedSeq[A])(implicit val scalar: Scalar[A]) {
    private val (nx, ny) = (domain.size(0), domain.size(1))

    def apply(idx: IntVector[D]): A = data(idx(0) + idx(1) * nx)

    /** A cubic B-spline through the samples, with mirrored borders. */
    def interpolate(order: Int): BSplineImage[D] = {
      require(order == 3, "only cubic B-splines")
      val c = data.map(scalar.toDouble).toArray
      for (j <- 0 until ny) BSpline.prefilter(c, j * nx, 1, nx)
      for (i <- 0 until nx) BSpline.prefilter(c, i, nx, ny)
      new BSplineImage(domain, c)
    }
  }

  object DiscreteScalarImage {
    def apply[D, A: Scalar](domain: DiscreteImageDomain[D], f: Point[D] => A): DiscreteScalarImage[D, A] =
      new DiscreteScalarImage(domain, IndexedSeq.tabulate(domain.size(0) * domain.size(1))(k =>
        f(domain.point(k % domain.size(0), k / domain.size(0)))))
  }

  class BSplineImage[D](domain: DiscreteImageDomain[D], coefficients: Array[Double]) {
    private val (nx, ny) = (domain.size(0), domain.size(1))

    /** The gradient of the spline, in world units. */
    def differentiate: Point[D] => Vector[D] = p => {
      val (u, v) = ((p.x - domain.origin.x) / domain.spacing.x, (p.y - domain.origin.y) / domain.spacing.y)
      var (gx, gy) = (0.0, 0.0)
      for (j <- v.floor.toInt - 1 to v.floor.toInt + 2; i <- u.floor.toInt - 1 to u.floor.toInt + 2) {
        val c = coefficients(BSpline.mirror(i, nx) + BSpline.mirror(j, ny) * nx)
        gx += c * BSpline.d3(u - i) * BSpline.b3(v - j)
        gy += c * BSpline.b3(u - i) * BSpline.d3(v - j)
      }
      new Vector[D](gx / domain.spacing.x, gy / domain.spacing.y)
    }
  }

  private object BSpline {
    def b3(t: Double): Double = math.abs(t) match {
      case a if a < 1 => 2.0 / 3 - a * a + a * a * a / 2
      case a if a < 2 => math.pow(2 - a, 3) / 6
      case _ => 0
    }

    def d3(t: Double): Double = math.abs(t) match {
      case a if a < 1 => -2 * t + 1.5 * t * a
      case a if a < 2 => -math.signum(t) * math.pow(2 - a, 2) / 2
      case _ => 0
    }

    def mirror(k: Int, n: Int): Int =
      if (n == 1) 0 else { val m = math.abs(k) % (2 * n - 2); if (m < n) m else 2 * n - 2 - m }

    /** Turns n samples at start, start + step, ... into cubic B-spline coefficients, in place. */
    def prefilter(c: Array[Double], start: Int, step: Int, n: Int): Unit = if (n > 1) {
      val z = math.sqrt(3) - 2
      def at(k: Int) = start + k * step
      for (k <- 0 until n) c(at(k)) *= 6
      c(at(0)) = (0 until 2 * n - 2).map(k => math.pow(z, k) * c(at(mirror(k, n)))).sum / (1 - math.pow(z, 2 * n - 2))
      for (k <- 1 until n) c(at(k)) += z * c(at(k - 1))
      c(at(n - 1)) = z / (z * z - 1) * (c(at(n - 1)) + z * c(at(n - 2)))
      for (k <- n - 2 to 0 by -1) c(at(k)) = z * (c(at(k + 1)) - c(at(k)))
    }
  }
}

package scalismo.image.filter {
  import scalismo.image.{DiscreteImageDomain, DiscreteScalarImage}

  object DiscreteImageFilter {
    private val far = 1e20

    /** Signed Euclidean distances: a zero pixel gets its distance to the nearest non-zero pixel, a
      * non-zero pixel minus its distance to the nearest zero pixel. */
    def distanceTransform[D](image: DiscreteScalarImage[D, _]): DiscreteScalarImage[D, Float] = signed(image)

    private def signed[D, A](image: DiscreteScalarImage[D, A]): DiscreteScalarImage[D, Float] = {
      val zero = image.data.map(a => image.scalar.toDouble(a) == 0)
      val toNonZero = squaredDistances(image.domain, zero.map(!_))
      val toZero = squaredDistances(image.domain, zero)
      new DiscreteScalarImage(image.domain, zero.indices.map(k =>
        (if (zero(k)) math.sqrt(toNonZero(k)) else -math.sqrt(toZero(k))).toFloat))
    }

    /** Exact squared distances to the pixels where feature holds, one separable pass per axis. */
    private def squaredDistances[D](domain: DiscreteImageDomain[D], feature: IndexedSeq[Boolean]): Array[Double] = {
      val (nx, ny) = (domain.size(0), domain.size(1))
      val d = feature.map(f => if (f) 0.0 else far).toArray
      for (i <- 0 until nx) pass(d, i, nx, ny, domain.spacing.y)
      for (j <- 0 until ny) pass(d, j * nx, 1, nx, domain.spacing.x)
      d
    }

    /** Lower envelope of the parabolas (s * (q - p))² + f(p) along one line, in place. */
    private def pass(d: Array[Double], start: Int, step: Int, n: Int, s: Double): Unit = {
      val f = Array.tabulate(n)(k => d(start + k * step))
      val v = new Array[Int](n)
      val z = new Array[Double](n + 1)
      def cut(q: Int, p: Int) = ((f(q) + s * s * q * q) - (f(p) + s * s * p * p)) / (2 * s * s * (q - p))
      var k = 0
      z(0) = Double.NegativeInfinity
      z(1) = Double.PositiveInfinity
      for (q <- 1 until n) {
        var c = cut(q, v(k))
        while (c <= z(k)) { k -= 1; c = cut(q, v(k)) }
        k += 1
        v(k) = q
        z(k) = c
        z(k + 1) = Double.PositiveInfinity
      }
      k = 0
      for (q <- 0 until n) {
        while (z(k + 1) < q) k += 1
        d(start + q * step) = s * s * (q - v(k)) * (q - v(k)) + f(v(k))
      }
    }
  }
}

package scalismo.mesh {
  /** Nothing in this project calls a member of it. */
  trait Interpolator[A]
}

package scalismo.sampling {
  trait DistributionEvaluator[A] { def logValue(sample: A): Double }
}

package scalismo.utils {
  /** Nothing in this project draws from it. */
  case class Random(seed: Long)
}
