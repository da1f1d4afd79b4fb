/*
 * Runs the article form. onCreate reads the gadget id and a parceled article, and isCreate, worked
 * out from that article on each read, picks the title, whether the fields are filled in and which
 * call save makes. A picked picture's path waits in imagePath until save. The request makes one
 * call with the JSON and, only when a picture was picked, a second multipart call on the id the
 * first returned; the listener then stores the final article and leaves the form.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitSpiceRequest
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils

import retrofit.mime.MultipartTypedOutput
import retrofit.mime.TypedFile

import java.io.File

/**
 * A team member's article form: a new article in a category open to team adding, else the given
 * article edited. Title and description go as JSON (createInformationItem or
 * updateInformationItem), then a picked picture as multipart (updateInformationItemImage); the
 * saved article is stored in Realm and the form closes.
 */
class CreateItemFragment : BaseAppFragment() {

    /**
     * Set in onCreate; isCreate reads it, so it must be set before the view is built.
     */
    private lateinit var item: RealmInformationItem
    private var gadgetId: Long = 0
    /**
     * Null until a picture is picked, and then save makes no picture upload.
     */
    private var imagePath: String? = null
    /**
     * Built when the fragment is constructed, so it exists for every callback below.
     */
    private val chooseImageHelper = ChooseImageHelper(this)

    /** New article inside item, or item itself edited. */
    private val isCreate: Boolean
        get() = item.isCategory && item.isTeamAdding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gadgetId = GadgetParamBundle.getGadgetId(arguments)
        item = arguments.getParcelable(ARG_ITEM)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_information_create_item, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(if (isCreate) R.string.info_menu_add_article else R.string.info_menu_edit_article))
        // When creating, item is the category, so its text is not copied into the form.
        if (!isCreate) {
            view!!.findViewById<EditText>(R.id.etTitle).setText(item.title)
            view.findViewById<EditText>(R.id.etDescription).setText(item.description)
            item.originalPhoto?.let { Glider.show(activity, it, view.findViewById<ImageView>(R.id.ivImage)) }
        }
        view!!.findViewById<View>(R.id.btnChooseImage).setOnClickListener { chooseImageHelper.selectImage() }
        view.findViewById<View>(R.id.btnSave).setOnClickListener { save() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        chooseImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the helper; when it returns null, the path and preview stay as they
        // were.
        chooseImageHelper.onActivityResult(requestCode, data)?.let {
            imagePath = it
            Glider.show(activity, File(it), requireView().findViewById<ImageView>(R.id.ivImage))
        }
    }

    private fun save() {
        val body = JsonObject()
        // Title and description are sent trimmed of surrounding spaces.
        body.addProperty("title", requireView().findViewById<EditText>(R.id.etTitle).text.toString().trim())
        body.addProperty("description", requireView().findViewById<EditText>(R.id.etDescription).text.toString().trim())
        // Copied to locals, so the request uses the values at the tap and does not read the
        // fragment.
        val isCreate = isCreate
        val itemId = item.id
        if (isCreate) {
            // A new article names its category by the category's own id.
            body.addProperty("category_id", itemId)
        }
        val image = imagePath?.let { File(it) }
        startProgress()
        spiceManager.execute(object : BaseRetrofitSpiceRequest<RealmInformationItem>(RealmInformationItem::class.java) {
            override fun loadDataFromNetwork(): RealmInformationItem {
                // Editing sends the article's own id; creating lets the server assign one.
                val saved = if (isCreate) service.createInformationItem(gadgetId, body)
                else service.updateInformationItem(gadgetId, itemId, body)
                // Without a picture, the article from the JSON call is the result.
                if (image == null) return saved
                val multipart = MultipartTypedOutput()
                // Sent as image/jpeg whatever the file's actual format.
                multipart.addPart("image", TypedFile("image/jpeg", image))
                // Uses the id the server returned, so a new article gets its picture by its new
                // id, and this call's article is the result.
                return service.updateInformationItemImage(gadgetId, saved.id, multipart)
            }
        }, object : BaseErrorRequestListener<RealmInformationItem>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                stopProgress(false)
            }

            override fun onRequestSuccess(saved: RealmInformationItem?) {
                super.onRequestSuccess(saved)
                // Nothing is stored when the result is null or the fragment is detached.
                if (saved == null || !isAdded) return
                saved.gadgetId = gadgetId
                // copyToRealmOrUpdate replaces a stored article with the same primary key, so an
                // edit overwrites the old row instead of adding a second one.
                realm.executeTransaction { it.copyToRealmOrUpdate(saved) }
                Toaster.showShort(activity, R.string.info_article_saved)
                fragmentManager.popBackStack()
            }
        })
    }

    companion object {
        private const val ARG_ITEM = "arg_item"

        /**
         * item is the category to add to, or the article to edit; isCreate decides which from the
         * item itself.
         */
        fun newInstance(gadgetId: Long, item: RealmInformationItem): CreateItemFragment {
            val args = Bundle()
            args.putLong(GadgetParamBundle.GADGET_ID, gadgetId)
            args.putParcelable(ARG_ITEM, item)
            val fragment = CreateItemFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
