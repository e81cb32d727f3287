package faces.segmentation

import scalismo.faces.color.RGB
import scalismo.faces.image.PixelImage

/** pictures of a level set phi, where positive phi is inside */
object VariationalSegmentation {

  def visualizeSegmentation(phi: PixelImage[Double], inside: RGB, outside: RGB): PixelImage[RGB] =
    phi.map(f => if (f > 0) inside else outside)

  /** phi as a grey image, from its minimum (black) to its maximum (white) */
  def visualizeSegmentationLevelset(phi: PixelImage[Double]): PixelImage[RGB] = {
    val values = phi.values
    val (min, max) = (values.min, values.max)
    phi.map(f => RGB((f - min) / (max - min)))
  }

}
