package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.widget.ImageView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/** Makes the app's widgets. */
object W {
    fun basicButtonWidget() = BasicButtonWidget()

    fun detailImageWidget(url: String, scaleType: ImageView.ScaleType) = ImageWidget().apply {
        this.url = url
        this.scaleType = scaleType
        heightPx = 220.dp
    }

    fun slideWidget(items: ArrayList<SlideWidget.SliderItem>) = SlideWidget(items)

    fun detailHeaderSeparatorWidget() = SeparatorWidget()

    fun detailHeaderWidget(textRes: Int = 0, text: String = appContext.getString(textRes)) = TextWidget().apply {
        this.text = text
        typeface = Typeface.BOLD
        textSizePx = etDimen(R.dimen.text_big)
        paddingTopPx = 16.dp
        paddingBottomPx = 8.dp
    }

    fun detailButtonWidget(text: String, iconUrl: String, color: Int, action: () -> Unit) = BasicButtonWidget().apply {
        title = text
        this.iconUrl = iconUrl
        tintColor = color
        setOnClickListener { action() }
    }

    fun separatorWidget() = SeparatorWidget()

    fun businessCardWidget(value: String, id: Long) = BusinessCardWidget(value, id)

    fun detailCommentWidget(email: String, text: String) = TextWidget().apply { this.text = "$email\n$text" }

    fun ratingWidget(guid: String) = RatingWidget(guid)

    fun baseTextWidget(text: String) = TextWidget().apply { this.text = text }

    /** The app's version and the url of its content. */
    fun versionWidget(url: String) = TextWidget().apply {
        val version = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        text = appContext.getString(R.string.version_STRING_ARG, version) + "\n" + url
    }

    fun roundedButton(text: String, listener: () -> Unit) = RoundedButtonWidget().apply {
        this.text = text
        fillColor = appContext.getColor(R.color.colorPrimary)
        textColorRes = R.color.white
        roundRadiusPx = 24f.dp
        setOnClickListener { listener() }
    }

    fun getEditTextWidget(label: String, value: String) = EditTextWidget(label, value)

    fun searchWidget(onSearch: (String) -> Unit, color: Int) = SearchWidget(onSearch, color)
}
