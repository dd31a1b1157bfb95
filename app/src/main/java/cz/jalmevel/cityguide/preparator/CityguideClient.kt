/*
 * Sends POST requests to the editor and event server and turns each answer into an ApiResponse.
 * Every public method builds a request. call then enqueues it on one OkHttpClient and returns a
 * new MutableLiveData at once, which later gets a single value: success with the parsed body, or
 * an error for a network failure, a non-2xx status or a body that cannot be read. Callers observe
 * that LiveData, and editorInstance is the shared instance.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException

/** The answer of the editor server. */
class EditorErrorResponse(val errorCode: Int)

/** Calls the editor and event server at c.clientBaseUrl; each call's answer arrives in its LiveData. */
class CityguideClient {
    private val http = OkHttpClient()

    /** Deletes an item that this device created; errorCode 200 means it was deleted. */
    fun deleteItem(id: Long?, creator: String?): LiveData<ApiResponse<EditorErrorResponse>> =
        call(form("editor/delete", "id" to id?.toString(), "creator" to creator), ::editorResponse)

    /**
     * Fields that are null, such as the id of a new item, are left out of the form.
     */
    fun saveItem(item: EditorItem, section: Long): LiveData<ApiResponse<EditorErrorResponse>> = call(
        form("editor/save", "id" to item.id?.toString(), "creator" to item.creator, "section" to section.toString(), "title" to item.title, "text" to item.text),
        ::editorResponse
    )

    fun sendEvent(values: Map<String, String?>, photo: ByteArray?): LiveData<ApiResponse<ResponseBody>> {
        // Multipart form: each value becomes a text part, and null values are skipped.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            values.forEach { (name, value) -> value?.let { addFormDataPart(name, it) } }
            // The photo, if there is one, goes in a part named photo with the JPEG type.
            photo?.let { addFormDataPart("photo", "photo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), it)) }
        }.build()
        return call(Request.Builder().url(c.clientBaseUrl + "events").post(body).build()) {
            // The body is read into a new ResponseBody because the original is closed when the
            // response's use block ends.
            ResponseBody.create(it.contentType(), it.bytes())
        }
    }

    /**
     * The body must be JSON with an integer errorCode; otherwise this throws, and call reports an
     * ApiErrorResponse.
     */
    private fun editorResponse(body: ResponseBody) = EditorErrorResponse(JSONObject(body.string()).getInt("errorCode"))

    /**
     * Builds a POST form to the given path, and fields whose value is null are skipped.
     */
    private fun form(path: String, vararg fields: Pair<String, String?>) = Request.Builder()
        .url(c.clientBaseUrl + path)
        .post(FormBody.Builder().apply { fields.forEach { (name, value) -> value?.let { add(name, it) } } }.build())
        .build()

    /**
     * OkHttp calls back on its own thread, so the value is set with postValue. Each request gets
     * its own LiveData, and nothing is cached or sent twice.
     */
    private fun <T> call(request: Request, read: (ResponseBody) -> T): LiveData<ApiResponse<T>> =
        MutableLiveData<ApiResponse<T>>().also { result ->
            http.newCall(request).enqueue(object : Callback {
                // There was no answer at all, e.g. no network, so the exception text becomes the
                // error.
                override fun onFailure(call: Call, e: IOException) = result.postValue(ApiErrorResponse(e.toString()))

                // use closes the response in every case. A non-2xx status gives its message as the
                // error, and a reader that throws, such as on bad JSON, also ends as an error.
                override fun onResponse(call: Call, response: Response) = response.use {
                    result.postValue(
                        if (!it.isSuccessful) ApiErrorResponse(it.message())
                        else runCatching<ApiResponse<T>> { ApiSuccessResponse(read(it.body()!!)) }.getOrElse { e -> ApiErrorResponse(e.toString()) }
                    )
                }
            })
        }

    companion object {
        /**
         * Created on first use; lazy is synchronized by default, so all threads share one
         * instance.
         */
        val editorInstance by lazy { CityguideClient() }
    }
}
