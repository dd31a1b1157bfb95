/*
 * Shows the detail screen for one item. The item comes either from a serialized ItemFull argument,
 * or from a guid posted to the view model and waited for. logic then builds one
 * MyDynamicWidgetListModel in a fixed order: image, title, parking, dates, map, actions, text,
 * hours, slider, web link, sub-POIs, promos, attachments, contacts, cards, comments, ratings and
 * payments. It hands that list to the adapter and hides the loading indicator. newInstance writes
 * the argument Bundle, and the lifecycle, menu, showData and logic methods read it.
 * onActivityCreated must set sectionColor before onViewCreated and logic use it for tinting.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.constant.AttributeType.*
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.ParkingProgressBarWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.SlideWidget.SliderItem
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_gallery.PhotoPagerFragment.Photo
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

import java.util.ArrayList

import timber.log.Timber

/**
 * Open so that subclasses can override logic; the rest of the screen flow comes from
 * BaseDynamicWidgetFragmentV2.
 */
open class DetailFragment : BaseDynamicWidgetFragmentV2() {
    /**
     * Holds the favourite toolbar item so its heart icon can be swapped later. It is null until
     * onCreateOptionsMenu runs, and stays null when favourites are disabled or a heart drawable
     * fails to load.
     */
    var favItem: MenuItem? = null

    /**
     * Shows the toolbar in the section colour with the section title, then replaces the title with
     * the generic detail string and hides the bottom navigation.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)

        (activity as MainActivity).supportActionBar?.title =
            appContext.getString(R.string.detail)
        activity.handleBottomNavigation(false)
    }


    /**
     * Adds menu items in a fixed order: share, favourite, then delete and edit, each behind its
     * own condition. Each item is created through createMenuItem with a click lambda.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // SHARABLE exists only when newInstance received a non-null sharable flag, so otherwise
        // the global c.shareEnabled decides. It also falls back to c.shareEnabled when there are
        // no arguments at all.
        val canShare = arguments?.getBoolean(SHARABLE, c.shareEnabled) ?: c.shareEnabled

        if (canShare){
            val shareDrawable =
                Icon("assets://share", getETColor(appContext, R.color.toolbarMenuItemTint)).drawable
            createMenuItem(appContext.getString(R.string.share), shareDrawable) {
                share()
            }
        }

        if (c.showFavorite) {
            val itemGuid = arguments?.getLong(ITEM_GUID)
            itemGuid?.let {
                // Because let is inline, this return leaves onCreateOptionsMenu itself. A missing
                // heart drawable therefore also skips the delete and edit items below.
                val emptyDrawable = etDrawable(
                        this,
                        R.drawable.icon_srdce_00,
                        etColor(this, R.color.toolbarMenuItemTint)
                ) ?: return

                val fullDrawable = etDrawable(
                        this,
                        R.drawable.icon_srdce_thoseg,
                        etColor(this, R.color.toolbarMenuItemTint)
                ) ?: return

                // DetailFragmentFavoriteLambda receives the guid, both heart drawables and this
                // fragment, so the click can switch between the two icons.
                favItem = createMenuItem(
                        appContext.getString(R.string.favourite),
                        emptyDrawable,
                        DetailFragmentFavoriteLambda(it, emptyDrawable, fullDrawable, this)
                )

                // The starting icon reflects whether the guid is already stored in
                // CityguidePrefs.favoriteItems.
                val isFaved = CityguidePrefs.favoriteItems.contains(it)
                favItem?.icon = if (isFaved) fullDrawable else emptyDrawable
            }
        }

        val item = arguments?.getSerializable(ITEM_FULL) as? ItemFull

        val originalItem = item?.originaEditorItem
        val parentBrief = item?.parentSectionBrief


        // Delete and edit appear only when the item arrived as an ItemFull argument that carries
        // both an editor original and a parent section brief. The editor item's creator must also
        // equal OneSignalUtils.id.
        if (item != null && originalItem != null && parentBrief != null){
            if (originalItem.creator == OneSignalUtils.id){

                val removeDrawable =  etDrawable(
                    this,
                    R.drawable.ic_delete,
                    etColor(this, R.color.toolbarMenuItemTint)
                )

                // The edit item is nested inside the delete check, so a missing delete drawable
                // hides both items.
                if (removeDrawable != null) {
                    createMenuItem(
                        "Smazat",
                        removeDrawable
                    ) {
                        // A new DeleteDialogAction is built on each tap and invoked at once with
                        // the editor item and this fragment.
                        DeleteDialogAction(originalItem, this)()
                    }

                    val editDrawable =  etDrawable(
                        this,
                        R.drawable.ic_edit_black,
                        etColor(this, R.color.toolbarMenuItemTint)
                    )

                    if (editDrawable != null) {
                        createMenuItem(
                            "Editovat",
                            editDrawable
                        ) {
                            // When navigator is null, the tap does nothing.
                            navigator?.navigateToEditor(parentBrief, originalItem)
                        }
                    }
                }

            }
        }
    }

    /**
     * Sdileni itemu. Pro zjisteni dat itemu je treba pockat, az jsou data nactena.
     */
    fun share() {
        if (NetworkUtils.isOnline()) {
            // Shares once a tap the item itemEager holds or next emits, so the share waits for
            // loading. A screen left before then shares nothing.
            viewModel.itemEager.observeOnce(Observer { loadedItem ->
                loadedItem?.let { item -> activity?.let { shareItem(it, item) } }
            })
        } else {
            Toast.makeText(
                    appContext,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
            )
                    .apply { show() }
        }
    }



    /**
     * Runs before super.onActivityCreated, so sectionColor and sectionColorDark are already set
     * when the superclass code runs. The dark variant is computed only when
     * c.computeStatusBarColorDetail is on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        arguments?.getInt(SECTION_COLOR)?.let {
            sectionColor = it

            if (c.computeStatusBarColorDetail) {
                sectionColorDark = ColorsUtils.darken(it, 12)
            }
        }
        super.onActivityCreated(savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        // Tints the indeterminate spinner with the section colour. w.showLoading keeps the spinner
        // up until logic calls w.hideLoading.
        progressBar.indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)

        w.showLoading()
    }

    /**
     * getOpenGalleryClickListener
     *
     * @param photos ArrayList<Photo>
     * @param selectedPhotoId Long
     * @return OnClickListener
     */
    fun getOpenGalleryClickListener(photos: ArrayList<Photo>, selectedPhotoId: Long): View.OnClickListener {
        // On click, hides the toolbar and replaces the container with a PhotoPagerFragment opened
        // at selectedPhotoId. The transaction goes on the back stack, so Back returns to this
        // detail. commitAllowingStateLoss lets the commit go through even after state has been
        // saved.
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as? MainActivity)?.hideToolbar()
                activity?.supportFragmentManager?.let { fragmentManager ->
                    fragmentManager.beginTransaction()
                            .addToBackStack("PhotoPagerFragment")
                            .replace(R.id.container, PhotoPagerFragment.newInstance(photos, selectedPhotoId), "PhotoPagerFragment")
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Chooses how the item is obtained. A guid of -1 renders the argument directly. Any other
     * argument item is refreshed through the view model and may wait for sub-POIs. With no item,
     * the screen loads by guid, or leaves with a toast.
     */
    override fun showData() {
        val item = arguments?.getSerializable(ITEM_FULL) as? ItemFull

        // An item whose guid is -1 is rendered straight away, without posting anything to the view
        // model.
        if (item != null && item.guid == -1L){
            logic(item)
            return
        }

        // stahnu si item
        if (item != null) {
            // Posts the guid so the view model loads the item, while the argument copy is used for
            // rendering.
            viewModel.itemGuid.postValue(item.guid)

            //Jsem na detail, muzu vyparsovat sub pois
            extractAttrs(item, POIS).firstOrNull()?.value?.split(',')?.map { it.trim() }
                    ?.let {
                        // For example, a POIS value "u1, u2" gives ["u1", "u2"], which is posted
                        // as itemPoisUrls. logic then runs with the resolved POI items, and runs
                        // again on every later itemPois emission, rebuilding the whole widget list
                        // each time.
                        if (it.isEmpty().not()) {
                            // Mam sub attributy
                            viewModel.itemPoisUrls.postValue(it)

                            // Observed with the fragment as lifecycle owner, so delivery stops
                            // once the fragment is destroyed.
                            viewModel.itemPois.observe(this, object : Observer<List<ItemFull>> {
                                override fun onChanged(poiItems: List<ItemFull>) {
                                    logic(item, poiItems)
                                }
                            })

                        } else { // nejsou zadne sub atributy
                            // Without a usable POIS attribute, the screen is built once from the
                            // argument item alone.
                            logic(item)
                        }
                    }
                    ?: logic(item)

        } else {
            // Nemam item, zkusim najit dle guid
            val itemGuid = arguments?.getLong(ITEM_GUID)

            if (itemGuid != null) {
                viewModel.itemGuid.postValue(itemGuid)

                // ItemObserver is given this fragment and reacts to each itemEager emission for
                // the posted guid.
                viewModel.itemEager.observe(this, ItemObserver(this))
            } else {
                // With neither an item nor a guid, the user sees the unavailable-content toast and
                // the screen is closed through onBackPressed.
                Toast.makeText(
                        appContext,
                        appContext.getString(R.string.unavailable_content),
                        Toast.LENGTH_SHORT
                )
                        .apply { show() }

                activity?.onBackPressed()
            }
        }
    }

    /**
     * Builds the full widget list from scratch on every call and replaces the adapter data, so
     * repeated calls never stack duplicates. poiItems is null when the item has no sub-POIs, which
     * hides the POI section and gives the map no markers.
     */
    open fun logic(item: ItemFull, poiItems: List<ItemFull>? = null) {
        // Holds the first usable slider image: its guid for the gallery, its local URI or remote
        // URL, and its attribute value, which is read as a scale hint.
        var featuredImage: Triple<Long, String, String?>? = null

        val allModels = MyDynamicWidgetListModel()


        val photos = arrayListOf<Photo>()
        val sliderImages = extractAttrs(item, SLIDER_IMAGE)
        // Featured image
        sliderImages.forEach {
            // True when the image's path attribute has a non-blank value, meaning a locally stored
            // copy is expected.
            val localFilePath = !it.path?.value.isNullOrBlank()

            // Images with neither a URL nor a local path are skipped entirely, so they appear in
            // neither the header nor the gallery.
            if (it.url.isNullOrBlank() && localFilePath.not()) return@forEach

            // presunout do widgetu?
            var onlineImageUrl: String? = null
            if (localFilePath) {
                // The local path is resolved by PreparatorUtils and turned into a URI string. If
                // that resolution gives null, the remote URL is used instead.
                val localPath = PreparatorUtils.getLocalFilePath(it.path!!.value)?.toUri()?.toString()
                onlineImageUrl = localPath
            }


            // Only the first usable image becomes the header image; every usable image, including
            // that first one, is still added to photos for the gallery.
            if (featuredImage == null && (onlineImageUrl != null || it.url != null)) {
                featuredImage = Triple(
                        first = it.guid,
                        second = onlineImageUrl ?: it.url ?: "",
                        third = it.value
                )
            }

            // A Photo gets either a local path or a remote URL, never both, with the local copy
            // preferred.
            val photo = Photo().apply {
                id = it.guid
                when {
                    onlineImageUrl != null -> path = onlineImageUrl
                    else -> url = it.url
                }
            }

            photos.add(photo)
        }

        featuredImage?.let {
            // Only the exact value "centerInside" selects CENTER_INSIDE. Any other value,
            // including null, crops to fill the frame.
            val imageScaleType = when {
                it.third == "centerInside" -> ImageView.ScaleType.CENTER_INSIDE
                else -> ImageView.ScaleType.CENTER_CROP
            }

            val image = W.detailImageWidget(
                it.second,
                scaleType = imageScaleType
            )

            // Tapping the header image opens the gallery on that same photo's guid.
            val openGalleryClickListener = getOpenGalleryClickListener(photos, it.first)

            image.setOnClickListener(openGalleryClickListener)

            allModels.add(image)
        }

        // Naplnim mi na TextWidget nazev itemu
        TextWidget().apply {
            // Falls back to the generic detail string when the item has no title.
            text = item.title ?: appContext.getString(R.string.detail)
            textSizePx = appContext.resources.getDimension(R.dimen.text_biggest)
        }.let {
            allModels.add(it)
        }

        // Only the first PARKING_FREE_SPOTS attribute is read, and its value must yield exactly
        // two integers. A value like "5/10/20" gives three numbers and shows no bar.
        item.attributes.firstOrNull { it.type == PARKING_FREE_SPOTS.value }?.let {
            val attributeParkingValues = it.value?.split("/")?.mapNotNull { it.toIntOrNull() }
            if (attributeParkingValues != null && attributeParkingValues.size == 2) {
                ParkingProgressBarWidget().apply {
                    // "12/40" gives value 12 and max 40. A non-numeric part is dropped, so no bar
                    // is shown.
                    max = attributeParkingValues[1]
                    value = attributeParkingValues[0]
                    paddingLeftPx = 32.dp
                    paddingRightPx = 32.dp
                }.let {
                    allModels.add(it)
                }
            }
        }

        // Adds one button per item date, labelled with the formatted date and tinted with the
        // section colour.
        item.dates.forEach { date ->
            W.basicButtonWidget().apply {
                iconUrl = "assets://time"
                tintColor = sectionColor
                title = CityguideDateUtils.getFormattedDate(date)
                textColor = EtColorRes(R.color.gray_darker)

                // The click does something only when the item has a BOOKING attribute with text.
                // Appointment dates ask for confirmation before booking, and other dates open a
                // calendar insert.
                setOnClickListener {
                    Timber.d("if date has apointment show confirm booking AlertDialog otherwise add date to calendar")
                    val bookItem = extractAttrs(item, BOOKING).firstOrNull()

                    if (bookItem != null) {
                        val bookingText = bookItem.text

                        if (bookingText != null) {
                            if (date.isApointment) {
                                // Confirming with the positive button calls bookPlaceIntent with
                                // this specific date.
                                AlertDialog.Builder(activity!!)
                                        .setTitle("Potvrzení rezervace")
                                        .setPositiveButton("Ano") { _, _ ->
                                            bookPlaceIntent(activity!!, item, date)
                                        }
                                        .show()
                            } else {
                                // addToCalIntent may give null, in which case no activity is
                                // started.
                                CityguideDateUtils.addToCalIntent(item, date)?.let { startActivity(it) }
                            }
                        }
                    }
                }
            }.let {
                allModels.add(it)
            }
        }

        // True only when the first GPX attribute has a non-blank path. The same attribute is read
        // again when the map button is tapped.
        val gpx = extractAttrs(item, GPX).firstOrNull()?.path?.value?.isNotBlank() == true

        // Detail screens opened from a map, including sub-POI details, skip the map button.
        // Missing arguments count as not coming from a map.
        if (arguments?.getBoolean(FROM_MAP) != true) {
            // Zaroven to zbytecne zobrazovat pokud uz jsme na mape

            lets(item.longitude, item.latitude) { _, _ ->
                W.basicButtonWidget().apply {
                    iconUrl = "assets://poi"
                    tintColor = sectionColor
                    textColor = EtColorRes(R.color.gray_darker)
                    // The button is labelled with the trimmed place name, or "Mapa" when there is
                    // none.
                    title = item.place?.trim() ?: "Mapa"

                    setOnClickListener {
                        // Opens the section map with this item's title, the GPX route path if any,
                        // and a copy of the sub-POIs. The item itself is not passed as a marker
                        // here.
                        showMap(item.title
                                ?: appContext.getString(R.string.detail),
                                if (gpx) extractAttrs(item, GPX).firstOrNull()?.path?.value else null,
                                poiItems?.let { ArrayList(it) })
                    }
                }.let {
                    allModels.add(it)
                }
            }
                    ?: item.place?.let {
                        // When the coordinate check yields nothing, a place name still gets a
                        // button. That button has no click action and its arrow is hidden.
                        if (it.isNullOrBlank().not()) {
                            W.basicButtonWidget().apply {
                                iconUrl = "assets://poi"
                                tintColor = sectionColor
                                textColor = EtColorRes(R.color.gray_darker)
                                title = it.trim()
                                hideArrow = true
                            }.also {
                                allModels.add(it)
                            }

                        }
                    }
        }

        // ACTION_BUTTON attributes come first and BOOKING attributes after them, so the order of
        // the call-to-action buttons follows the order of these two lists.
        val allActionAttrs = arrayListOf<Attribute>().apply {
            addAll(extractAttrs(item, ACTION_BUTTON))
            addAll(extractAttrs(item, BOOKING))
        }


        //Naplnim AKCNI BUTTONY
        allActionAttrs.forEachIndexed { index, attr ->
            attr.type?.let { type ->
                if (type == ACTION_BUTTON.value) {
                    // An action button needs a URL, and it is labelled with the attribute text or,
                    // failing that, the URL itself. No button is added while the fragment has no
                    // activity.
                    attr.url?.let { url ->
                        activity?.let { activity ->
                            allModels.add(getRoundedCTA(attr.text ?: url, View.OnClickListener {
                                logClick(item, attr.url ?: "URL is null")
                                (activity as MainActivity).onLinkClicked(url)
                            }))
                        }
                    }
                }
            }

            //Custom button pro API typ BOOKING => zobrazenim
            attr.type?.let {
                // Each BOOKING attribute adds its own Book button. Its click logs the booking and
                // starts a booking without any date.
                if (it == BOOKING.value) {
                    allModels.add(getRoundedCTA(appContext.getString(R.string.book), View.OnClickListener {
                        logBook(activity!!, item, "")
                        bookPlaceIntent(activity!!, item)
                    }))
                }
            }
        }

        // Pokud na itemu existuje atribut pro show on map

        extractAttrs(item, GPX).firstOrNull()?.let { gpxAttribute ->
            gpxAttribute.path?.let { stringPath ->
                allModels.add(getRoundedCTA(
                        textCTA = appContext.getString(R.string.show_on_map),
                        onClick = DetailFragmentRouteClickListener(stringPath, allModels, this, item, featuredImage, poiItems.orEmpty())
                ))
            }
        }

        // Only one text form is shown, chosen in this order: textBlocks JSON, then HTML converted
        // to the same block JSON by HTMLParser, then plain text.
        if (item.textBlocks.isNullOrBlank().not()) {
            val widgets = BlockRenderer.getWidgetsFromJson(item.textBlocks!!)
            allModels.addAll(widgets)

        } else if (item.textHtml.isNullOrBlank().not()) {
            // Formatted Text
            val parser = HTMLParser()

            val parsed = parser.parseToString(item.textHtml!!)
            val widgets = BlockRenderer.getWidgetsFromJson(parsed)

            allModels.addAll(widgets)

        } else if (item.text.isNullOrBlank().not()) {

            TextWidgetWithChromeTab().apply {
                text = item.text ?: appContext.getString(R.string.text)
                linkColor = sectionColor
                textSizePx = DisplayUtils.spToPx(14f)
                toolbarColor = sectionColor
                linespacingMultiplier = 1.5f

                // Links inside plain text are routed to DetailFragmentLinkHandler, which is given
                // this text widget.
                setOnLinkClick(DetailFragmentLinkHandler(this))

            }.let {
                allModels.add(it)
            }

        }


        // Hezky oddelim opening hours
        val timeText = item.time?.let {
            if (it.isNotEmpty()) {
                it
            } else null
        }

        // An empty time string is treated like no time, so the opening-hours section with its
        // separator and header is added only for real content.
        if (timeText != null) {

            allModels.add(W.detailHeaderSeparatorWidget())

            appContext.getString(R.string.office_hours).let {
                allModels.add(W.detailHeaderWidget(text = it))
            }

            TextWidgetWithChromeTab().apply {
                text = timeText
                linkColor = sectionColor
                linespacingMultiplier = 1.5f
            }.let {
                allModels.add(it)
            }
        }

        val items = ArrayList<SliderItem>()

        // FeaturedImage ma index 0
        val startFrom = 1

        // For example, four slider images give indexes 1 to 3, which makes three slider items. A
        // single image gives none, and the slider is then skipped.
        for (i in startFrom until sliderImages.size) {
            val sliderImage = sliderImages[i]

            val onClickListener = getOpenGalleryClickListener(photos, sliderImage.guid)
            // Each slider entry carries both the remote URL and the local path, and opens the
            // gallery at its own guid.
            items.add(SliderItem("", "", null, sliderImage.url, sliderImage.path?.value, onClickListener))

        }

        // pokud existuji dalsi fotky
        if (items.isNotEmpty()) {
            // Fixed layout for the strip: default top and bottom padding, a height of 100 dp and
            // corners rounded by 10 dp.
            W.slideWidget(items).also {
                it.paddingTopPx = Defaults.paddingTop
                it.paddingBottomPx = Defaults.paddingBottom
                it.heightPx = 100.dp
                it.cornerRadiusPx = 10f.dp
                it.spaceBetwenImagesPx = Defaults.paddingRight
            }.also {
                allModels.add(it)
            }
        }

        //Naplneni odkazu online pro tahani vsech dat z webu
        item.url?.let { url ->
            if (url.isBlank() || url.startsWith("piseckem://")) return@let

            W.basicButtonWidget().run {
                textColor = sectionColor
                typeFace = Typeface.BOLD

                tintColor = sectionColor
                iconUrl = "assets://globe"

                iconSize = 32.dp
                iconRightMargin = 8.dp

                title = appContext.getString(R.string.show_online_detail)

                // The click handler is attached only if an activity exists while the list is being
                // built. Otherwise the button is shown with no action.
                activity?.let { activity ->
                    setOnClickListener {
                        logClick(item, url)
                        (activity as MainActivity).onLinkClicked(url)
                    }
                }

                this
            }
                    .also {
                        allModels.add(it)
                    }
        }

        //Kontaktni informace
        val contactAttributes = extractAttrs(item,
                CONTACT_EMAIL,
                CONTACT_PHONE,
                CONTACT_WEB, CONTACT_DATOVA_SCHRANKA
        )

        //Kontaktni informace
        val contacts = item.contacts.filter { it.value.isNullOrEmpty().not() }

        // Computed up front but used later: the contact header follows the POI, promo and
        // attachment sections. It shows if either contact source has entries.
        val shouldAddContactsHeader = !(contacts.isEmpty() && contactAttributes.isEmpty())


        // The sub-POI section is shown only for a non-empty list. Each entry is drawn with 8 dp
        // padding on every side.
        if (poiItems.isNullOrEmpty().not()) {
            allModels.add(W.detailHeaderSeparatorWidget())

            allModels.add(W.detailHeaderWidget(R.string.detail_header_pois))

            poiItems!!.forEach { poiItem ->
                ListItemWidgetPoi().apply {
                    paddingRightPx = 8.dp
                    paddingLeftPx = 8.dp
                    paddingTopPx = 8.dp
                    paddingBottomPx = 8.dp
                    titleText = poiItem.title ?: appContext.getString(R.string.poi)

                    // A thumbnail path is preferred for the icon; otherwise an Icon is built from
                    // the POI's icon URL in the section colour.
                    poiItem.thumbnailPath?.let {
                        iconUrl = it.value
                    } ?: run {
                        icon = Icon(poiItem.iconUrl, sectionColor)
                    }
                    iconTintColor = sectionColor

                    setOnClickListener {
                        logClick(item, poiItem.title)
                        // The POI's detail is opened with FROM_MAP, so it hides its map button.
                        (activity as MainActivity?)?.navigateToItemDetail(poiItem, fromMap = true)
                    }
                }.also {
                    allModels.add(it)
                }
            }
        }

        // One promo button is added per attribute with a non-null value. Attributes with a null
        // value add nothing after the header.
        extractAttrs(item, PROMO_CODE).takeIf { it.isNotEmpty() }?.let { attributes ->
            allModels.add(W.detailHeaderSeparatorWidget())

            allModels.add(W.detailHeaderWidget(R.string.detail_header_promo))

            attributes.forEach { attribute ->
                attribute.value?.let { promo ->
                    W.basicButtonWidget().apply {
                        textColor = EtColorRes(R.color.gray_darker)
                        title = promo

                        tintColor = sectionColor
                        iconUrl = "assets://spoon"

                        setOnClickListener {
                            logClick(item, promo)
                            // The listener object is created on each tap and its onClick is called
                            // straight away with a null view.
                            DetailFragmentPromoClickListener(promo, allModels, this@DetailFragment, item, featuredImage, poiItems.orEmpty()).onClick(null)
                        }
                    }
                }?.let {
                    allModels.add(it)
                }
            }
        }

        // Collects PDF, online-image and online-file attachments under one header.
        extractAttrs(item, ATTACHMENT_PDF, ONLINE_IMAGE, FILE_ONLINE).takeIf { it.isNotEmpty() }?.let { attributes ->
            allModels.add(W.detailHeaderSeparatorWidget())

            allModels.add(W.detailHeaderWidget(R.string.detail_header_attachments))

            attributes.forEachIndexed { index, it ->
                val fileName = it.text.notBlank() ?: appContext.getString(R.string.attachment_number_INT_ARG, index + 1)

                // Non-PDF attachments open a gallery over the whole attachment list, while PDFs
                // are handled by DetailFragmentPdfLambda.
                if (it.type != ATTACHMENT_PDF.value) {
                    allModels.add(W.detailButtonWidget(fileName, "assets://spoon", sectionColor) {
                        logClick(item, it.text)
                        gallery(it, attributes)
                    })
                } else {

                    allModels.add(W.detailButtonWidget(fileName, "assets://web", sectionColor) {
                        DetailFragmentPdfLambda(it)()
                    })
                }
            }
        }


        // The header is a separator followed by a larger black title text.
        if (shouldAddContactsHeader) {
            allModels.add(W.separatorWidget())

            TextWidget().apply {
                textSizePx = appContext.resources.getDimension(R.dimen.text_big)
                textColorRes = R.color.black

                text = appContext.getString(R.string.contact_information)
            }.let {
                allModels.add(it)
            }
        }

        // Contact attributes are skipped while the fragment has no activity, and also when their
        // value is blank.
        contactAttributes.forEach { attribute ->
            if (activity == null) return@forEach

            if (attribute.value.isNullOrBlank()) return@forEach

            // Each contact type is mapped to an icon and a click action. Any type other than these
            // four throws UnsupportedOperationException, which aborts logic before the adapter is
            // updated.
            val iconAndOnClickListener = when (attribute.type) {
                CONTACT_PHONE.value -> "assets://phone" to View.OnClickListener {
                    logClick(item, attribute.value)
                    activity?.callPhone(attribute.value ?: "")
                }
                CONTACT_EMAIL.value -> "assets://email" to View.OnClickListener {
                    logClick(item, attribute.value)
                    activity?.sendEmail(arrayOf(attribute.value ?: ""), item.title)
                }
                CONTACT_WEB.value -> "assets://spoon" to View.OnClickListener {
                    logClick(item, attribute.value)
                    (activity as MainActivity).onLinkClicked(attribute.value ?: return@OnClickListener)
                }
                CONTACT_DATOVA_SCHRANKA.value -> "assets://email" to View.OnClickListener {
                    logClick(item, attribute.value)
                    activity?.sendEmail(arrayOf(attribute.value ?: ""), item.title)
                }

                else -> throw UnsupportedOperationException()
            }

            W.basicButtonWidget().apply {
                textColor = EtColorRes(R.color.gray_darker)
                // The attribute text is preferred as the label. Otherwise the value is shown, and
                // the earlier blank check guarantees it is non-null.
                title = if (attribute.text.isNullOrBlank().not()) {
                    attribute.text!!
                } else {
                    attribute.value!!
                }

                tintColor = sectionColor
                iconUrl = iconAndOnClickListener.first

                setOnClickListener(iconAndOnClickListener.second)
            }.also {
                allModels.add(it)
            }
        }


        // Goes through every item contact, skipping blank values, rather than using the filtered
        // contacts list. Type 1 is mapped to a call, 2 to e-mail and 3 to a link; any other type
        // throws.
        item.contacts.forEach { contact ->
            if (activity == null) return@forEach
            if (contact.value.isNullOrBlank()) return@forEach

            val iconAndOnClickListener = when (contact.type) {
                1 -> "assets://phone" to View.OnClickListener {
                    logClick(item, contact.value)
                    activity?.callPhone(contact.value ?: "")
                }
                2 -> "assets://email" to View.OnClickListener {
                    logClick(item, contact.value)
                    activity?.sendEmail(arrayOf(contact.value ?: ""), item.title)
                }
                3 -> "assets://spoon" to View.OnClickListener {
                    logClick(item, contact.value)
                    (activity as MainActivity).onLinkClicked(contact.value ?: return@OnClickListener)
                }
                else -> throw UnsupportedOperationException()
            }

            W.basicButtonWidget().apply {
                textColor = EtColorRes(R.color.gray_darker)
                // The contact title is preferred as the label, with the value, which is non-blank
                // here, as the fallback.
                title = if (contact.title.isNullOrBlank().not()) {
                    contact.title!!
                } else {
                    contact.value!!
                }

                tintColor = sectionColor
                iconUrl = iconAndOnClickListener.first

                setOnClickListener(iconAndOnClickListener.second)
            }.also {
                allModels.add(it)
            }
        }


        //Wizitky
        extractAttrs(item, BUSINESS_CARD).takeIf { it.isNotEmpty() }?.let { attributes ->
            allModels.add(W.detailHeaderSeparatorWidget())

            // Cards are sorted by guid and then numbered by position. For example, guids 9 and 3
            // give the card with guid 3 id 0 and the other id 1.
            allModels.add(W.detailHeaderWidget(R.string.detail_header_contacts))

            attributes.sortedBy { it.guid }.forEachIndexed { index, it ->
                it.value?.let { value ->
                    W.businessCardWidget(value, id = index.toLong())
                }?.let {
                    allModels.add(it)
                }
            }
        }

        // Comments
        extractAttrs(item, DEFECT_COMMENT).takeIf { it.isNotEmpty() }?.let { attributes ->
            allModels.add(W.detailHeaderSeparatorWidget())

            allModels.add(W.detailHeaderWidget(text = appContext.getString(R.string.comments)))


            attributes.forEach {
                val email = it.value
                val comment = it.text

                // A comment is shown only when both the value, used as the e-mail, and the text
                // are present.
                if (email != null && comment != null) {
                    allModels.add(W.detailCommentWidget(
                            email = email,
                            text = comment
                    ))
                }
            }
        }

        // Ratings
        extractAttrs(item, RATING).takeIf { it.isNotEmpty() }?.let {
            // Ratings need both a RATING attribute and an ET_GUID_STRING attribute. Every non-null
            // guid value adds a header, a rating widget, a rate button, a comments header and a
            // commentary widget.
            extractAttrs(item, ET_GUID_STRING).takeIf { it.isNotEmpty() }?.let { attrs ->
                allModels.add(W.detailHeaderSeparatorWidget())
                attrs.forEach { attribute ->
                    if (attribute.value != null) {
                        allModels.add(W.detailHeaderWidget(text = appContext.getString(R.string.rating)).apply {
                            paddingBottomPx = 0.dp
                        })

                        val ratingWidget = W.ratingWidget(attribute.value!!)
                        allModels.add(ratingWidget)

                        val ratingCommentaryWidget = RatingCommentaryWidget().apply {
                            guid = attribute.value
                        }

                        RoundedButtonWidget().apply {
                            // The fill colour stays null while the fragment has no context.
                            fillColor = context?.let { getETColor(it, R.color.colorPrimary) }
                            textColorRes = R.color.white
                            heightPx = 50.dp
                            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            roundRadiusPx = 30f.dp

                            paddingBottomPx = 24.dp

                            text = appContext.getString(R.string.rate)

                            setOnClickListener {
                                logClick(item, attribute.value)

                                // Tapping rate without a chosen rating shows the rate-is-empty
                                // toast.
                                if (ratingWidget.rating == null) {
                                    Toast.makeText(appContext, appContext.getString(R.string.rate_is_empty), Toast.LENGTH_SHORT)
                                            .also { it.show() }
                                }
                            }
                        }.also {
                            allModels.add(it)
                        }

                        allModels.add(W.detailHeaderWidget(text = appContext.getString(R.string.comments)).apply {
                            paddingBottomPx = 0.dp
                        })

                        allModels.add(ratingCommentaryWidget)
                    }
                }
            }
        }

        val qrPayments = extractAttrs(item, QR_CODE)
        val smsPayments = extractAttrs(item, SMS_PAYMENT)


        // One shared payments header covers both QR and SMS payments.
        if (smsPayments.isNotEmpty() || qrPayments.isNotEmpty()) {
            allModels.add(W.detailHeaderWidget(text = "Platby").apply {
                paddingBottomPx = 0.dp
            })
        }

        // Platby
        if (qrPayments.isNotEmpty()) {
            qrPayments.forEach { attribute ->

                W.basicButtonWidget().apply {
                    iconUrl = "assets://penize"
                    tintColor = sectionColor
                    title = attribute.text
                            ?: "QR platba"
                    textColor = EtColorRes(R.color.gray_darker)

                    setOnClickListener {
                        logClick(item, attribute.text)
                        // A new payment listener is built per tap and invoked directly with a null
                        // view.
                        DetailFragmentPaymentClickListener(attribute, allModels, this@DetailFragment, item, featuredImage, poiItems.orEmpty()).onClick(null)
                    }

                }.also {
                    allModels.add(it)
                }
            }
        }

        // SMS platby
        if (smsPayments.isNotEmpty()) {
            smsPayments.forEach { attribute ->
                val smsInfo = TypeConvertors().smsFromJson(attribute.value) ?: return@forEach //null pokud nas SMSInfo nedokaze namapovat

                W.basicButtonWidget().apply {
                    iconUrl = "assets://penize"
                    tintColor = sectionColor
                    title = attribute.text
                            ?: "DMS platba"
                    textColor = EtColorRes(R.color.gray_darker)

                    setOnClickListener {
                        logClick(item, smsInfo.message)
                        DetailFragmentSmsClickListener(smsInfo, attribute, allModels, this@DetailFragment, item, featuredImage, poiItems.orEmpty()).onClick(null)
                    }

                }.also {
                    allModels.add(it)
                }
            }
        }


        // If the adapter is missing, the data update is skipped, but loading is still hidden.
        w.adapter?.updateData(allModels)

        w.hideLoading()

        // The item is recorded as opened only when IconStateType reports its icon as openable.
        if (IconStateType.openable(item.iconUrl)) {
            CityguidePrefs.itemOpened(item.guid)
        }
    }

    /**
     * Opens the section map with this single item as its only marker.
     */
    fun showMap(title: String, item: ItemFull) {
        navigator?.navigateToSectionMapFragment(arrayListOf(item), title = title, sectionColor = sectionColor)
    }


    /**
     * Opens the section map with the given POIs, or an empty list, plus an optional GPX path.
     */
    internal fun showMap(title: String, path: String?, pois: ArrayList<ItemFull>?) {
        navigator?.navigateToSectionMapFragment(pois ?: arrayListOf(), title = title, sectionColor = sectionColor, path = path)
    }

    /**
     * Shared style for full-width call-to-action buttons: 46 dp tall, fully rounded, filled with
     * the section colour, with white text and a grey 1 dp outline.
     */
    private fun getRoundedCTA(textCTA: String, onClick: View.OnClickListener): RoundedButtonWidget {
        return RoundedButtonWidget().apply {

            this.setOnClickListener(onClick)
            text = textCTA
            heightPx = 46.dp
            roundRadiusPx = 23f.dp
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            strokeWidthPx = 1.dp
            fillColor = sectionColor
            textColorRes = R.color.white
            strokeColorRes = R.color.gray
            typeface = Typeface.NORMAL
        }
    }

    /**
     * Bundle keys shared by newInstance and the readers in this fragment.
     */
    companion object {
        const val SECTION_COLOR = "SECTION_COLOR"
        const val ITEM_FULL = "ITEM_FULL"
        const val ITEM_GUID = "ITEM_GUID"
        const val SHARABLE = "SHARABLE"
        const val FROM_MAP = "FROM_MAP"

        /**
         * The section colour defaults to the default section colour resource, and FROM_MAP and
         * SECTION_COLOR are always stored.
         */
        fun newInstance(
            itemFull: ItemFull? = null,
            itemGuid: Long? = null,
            sectionColor: Int = etColor(this, R.color.defaultSectionColor),
            sharable: Boolean? = null,
            fromMap: Boolean = false) =
                DetailFragment().apply {

                    // Missing input is only logged. The fragment is still created, and showData
                    // later closes it with a toast.
                    if (itemFull ==  null && itemGuid == null){
                        Timber.e("Inicializujes Detail bez vstupnich dat")
                    }

                    Bundle()
                        .also {
                            // An item also stores its guid under ITEM_GUID, and an explicit
                            // itemGuid overwrites it. For example, an item with guid 5 and an
                            // itemGuid of 7 leaves ITEM_GUID at 7, while ITEM_FULL still has guid
                            // 5.
                            if (itemFull != null) {
                                it.putSerializable(ITEM_FULL, itemFull)
                                it.putLong(ITEM_GUID, itemFull.guid)
                            }
                            if (itemGuid != null) it.putLong(ITEM_GUID, itemGuid)
                            // SHARABLE is written only when given, so the menu can fall back to
                            // c.shareEnabled.
                            if (sharable != null) it.putBoolean(SHARABLE, sharable)

                            it.putBoolean(FROM_MAP, fromMap)
                            it.putInt(SECTION_COLOR, sectionColor)
                        }.also {
                            arguments = it
                        }
                }
    }
}
