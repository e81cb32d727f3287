// Stand-in for the scalismo-faces library, written from this project's callers: only the members
// that faces.segmentation calls. The real library is not served here; javax.imageio reads and
// writes the PNG files and Swing shows the window.

package scalismo.faces.color {
  import scalismo.mesh.Interpolator

  case class RGB(r: Double, g: Double, b: Double) {
    def +(c: RGB): RGB = RGB(r + c.r, g + c.g, b + c.b)
    def -(c: RGB): RGB = RGB(r - c.r, g - c.g, b - c.b)
    def *(f: Double): RGB = RGB(r * f, g * f, b * f)
    def /(f: Double): RGB = RGB(r / f, g / f, b / f)
    def norm: Double = math.sqrt(r * r + g * g + b * b)
    def clamped: RGB = RGB(RGB.clamp(r), RGB.clamp(g), RGB.clamp(b))
  }

  object RGB {
    def apply(grey: Double): RGB = RGB(grey, grey, grey)
    private def clamp(c: Double): Double = math.min(1.0, math.max(0.0, c))
    implicit val interpolator: Interpolator[RGB] = new Interpolator[RGB] {}
  }
}

package scalismo.faces.image {
  case class PixelImageDomain(width: Int, height: Int)

  object AccessMode {
    /** A read outside the image takes the nearest edge pixel. */
    case class Repeat()
  }

  /** An image made from a function is computed when read; buffer computes every pixel once. */
  class PixelImage[A](val domain: PixelImageDomain, f: (Int, Int) => A) {
    def width: Int = domain.width
    def height: Int = domain.height
    def apply(x: Int, y: Int): A = f(x, y)
    def map[B](g: A => B): PixelImage[B] = PixelImage(domain, (x, y) => g(f(x, y)))
    def zip[B](other: PixelImage[B]): PixelImage[(A, B)] = PixelImage(domain, (x, y) => (f(x, y), other(x, y)))
    /** Row by row, x fastest. */
    def values: IndexedSeq[A] = for (y <- 0 until height; x <- 0 until width) yield f(x, y)
    def toArray(implicit tag: scala.reflect.ClassTag[A]): Array[A] = values.toArray

    def buffer: PixelImage[A] = {
      val rows = IndexedSeq.tabulate(height, width)((y, x) => f(x, y))
      PixelImage(domain, (x, y) => rows(y)(x))
    }

    def withAccessMode(mode: AccessMode.Repeat): PixelImage[A] =
      PixelImage(domain, (x, y) => f(math.min(math.max(x, 0), width - 1), math.min(math.max(y, 0), height - 1)))
  }

  object PixelImage {
    def apply[A](domain: PixelImageDomain, f: (Int, Int) => A): PixelImage[A] = new PixelImage(domain, f)
    def apply[A](width: Int, height: Int, f: (Int, Int) => A): PixelImage[A] = new PixelImage(PixelImageDomain(width, height), f)
  }
}

package scalismo.faces.io {
  import java.awt.image.BufferedImage
  import java.io.File
  import javax.imageio.ImageIO
  import scala.util.Try
  import scalismo.faces.color.RGB
  import scalismo.faces.image.PixelImage

  object PixelImageIO {
    /** Channels in [0, 1]. */
    def read[A](file: File)(implicit isRGB: RGB =:= A): Try[PixelImage[A]] = Try {
      val img = Option(ImageIO.read(file)).getOrElse(throw new java.io.IOException(s"cannot read image $file"))
      PixelImage(img.getWidth, img.getHeight, (x, y) => {
        val c = img.getRGB(x, y)
        isRGB(RGB((c >> 16 & 0xff) / 255.0, (c >> 8 & 0xff) / 255.0, (c & 0xff) / 255.0))
      }).buffer
    }

    /** As PNG, channels clamped to [0, 1] and scaled to 8 bits. */
    def write(image: PixelImage[RGB], file: File): Try[Unit] = Try {
      if (!ImageIO.write(toBufferedImage(image), "png", file)) throw new java.io.IOException(s"cannot write $file")
    }

    private[faces] def toBufferedImage(image: PixelImage[RGB]): BufferedImage = {
      val img = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
      def byte(c: Double) = math.round(c * 255).toInt
      for (y <- 0 until image.height; x <- 0 until image.width) {
        val c = image(x, y).clamped
        img.setRGB(x, y, byte(c.r) << 16 | byte(c.g) << 8 | byte(c.b))
      }
      img
    }
  }
}

package scalismo.faces.gui {
  import java.awt.{Graphics, GridLayout}
  import javax.swing.{JComponent, JFrame, JPanel, SwingUtilities, WindowConstants}
  import scalismo.faces.color.RGB
  import scalismo.faces.image.PixelImage
  import scalismo.faces.io.PixelImageIO

  class ImagePanel(image: PixelImage[RGB]) extends JPanel {
    @volatile private var shown = PixelImageIO.toBufferedImage(image)
    setPreferredSize(new java.awt.Dimension(image.width, image.height))

    def updateImage(image: PixelImage[RGB]): Unit = { shown = PixelImageIO.toBufferedImage(image); repaint() }

    override def paintComponent(g: Graphics): Unit = { super.paintComponent(g); g.drawImage(shown, 0, 0, null) }
  }

  object ImagePanel { def apply(image: PixelImage[RGB]): ImagePanel = new ImagePanel(image) }

  object GUIBlock {
    /** The components side by side. */
    def shelf(components: JComponent*): JPanel = {
      val panel = new JPanel(new GridLayout(1, 0))
      components.foreach(panel.add)
      panel
    }

    implicit class Displayable(component: JComponent) {
      /** Shows the component in a window with that title; closing the window ends the program. */
      def displayIn(title: String): JFrame = {
        val frame = new JFrame(title)
        SwingUtilities.invokeAndWait(() => {
          frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE)
          frame.add(component)
          frame.pack()
          frame.setVisible(true)
        })
        frame
      }
    }
  }
}

package scalismo.faces.sampling.face.evaluators {
  import scalismo.faces.color.RGB
  import scalismo.sampling.DistributionEvaluator

  /** The log of the share of the colours, plus pseudoCount in every bin, in the sample's bin; each
    * channel of [0, 1] is cut into binsPerChannel bins. */
  case class HistogramRGB(colors: Seq[RGB], binsPerChannel: Int, pseudoCount: Double) extends DistributionEvaluator[RGB] {
    private def bin(c: RGB): Int = {
      def one(v: Double) = math.min(binsPerChannel - 1, math.max(0, (v * binsPerChannel).toInt))
      (one(c.r) * binsPerChannel + one(c.g)) * binsPerChannel + one(c.b)
    }
    private val counts = colors.groupBy(bin).map { case (b, inBin) => b -> inBin.size }
    private val total = colors.size + pseudoCount * math.pow(binsPerChannel, 3)

    override def logValue(sample: RGB): Double = math.log((counts.getOrElse(bin(sample), 0) + pseudoCount) / total)
  }
}

package scalismo.faces.utils {
  object LanguageUtilities {
    /** Applies f n times. */
    def iterate[A](start: A, n: Int)(f: A => A): A = Iterator.iterate(start)(f).drop(n).next()
  }
}
