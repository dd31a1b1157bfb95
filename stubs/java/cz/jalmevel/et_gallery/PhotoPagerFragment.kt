// Stand-in for the maker's et_gallery library, which is not available: a full-screen photo pager.
package cz.jalmevel.et_gallery

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.et_kutils.ImageLoader
import java.io.Serializable

class PhotoPagerFragment : Fragment() {

    class Photo : Serializable {
        var id: Long = 0
        var path: String? = null
        var url: String? = null
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val photos = requireArguments().getSerializable(PHOTOS) as ArrayList<Photo>
        return ViewPager(requireContext()).apply {
            setBackgroundColor(Color.BLACK)
            adapter = object : PagerAdapter() {
                override fun getCount() = photos.size
                override fun isViewFromObject(view: View, item: Any) = view === item
                override fun instantiateItem(container: ViewGroup, position: Int): Any = ImageView(container.context).also {
                    it.scaleType = ImageView.ScaleType.FIT_CENTER
                    ImageLoader.load(photos[position].path ?: photos[position].url, it)
                    container.addView(it)
                }
                override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
            }
            currentItem = photos.indexOfFirst { it.id == requireArguments().getLong(SELECTED) }.coerceAtLeast(0)
        }
    }

    companion object {
        private const val PHOTOS = "PHOTOS"
        private const val SELECTED = "SELECTED"

        fun newInstance(photos: ArrayList<Photo>, selectedPhotoId: Long) =
            PhotoPagerFragment().apply { arguments = bundleOf(PHOTOS to photos, SELECTED to selectedPhotoId) }
    }
}
