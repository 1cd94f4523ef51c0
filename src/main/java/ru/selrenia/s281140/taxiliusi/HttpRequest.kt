package ru.selrenia.s281140.taxiliusi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.UnsupportedEncodingException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

/**
 * Runs one request on its own thread once started. Results reach Callbacks on the main thread
 * through MyHandler.
 */
class HttpRequest
    /*url - адрес запроса
    method - метод запроса (GET или POST)
    params - массив с парами (ключ : значение) или null для отсутствия параметров запроса
    callbacks - объект реализующий интерфейс Callbacks для получения результата*/(private var url: String, //адрес запроса
                                                                                               private val method: String, //метод запроса
                                                                                               private val params: List<KeyValuePair>?, //параметры запроса
                                                                                               private val type: RequestType,
                                                                                               callbacks: Callbacks //коллбеки
                                                                                               ) :
    Thread() {
    companion object {
        /**
         * Values of Message.what passed from the worker thread to MyHandler.
         */
        private const val RESULT_OK = 0
        private const val RESULT_ERROR = 1
    }

    private val handler //обработчик работы в основном потоке
            : MyHandler
    // Set from another thread by cancelRequest. It is checked before most messages and during text
    // reads, so a cancelled request usually stays silent.
    @Volatile private var shouldCancel = false

    //Тип выполняемого запроса
    enum class RequestType {
        String,  //Получить строчку результата
        Json, //Получить JSONObject результата
        CheckImage, //Проверить доступность изображения
        Image //Получить изображение
    }

    //Коллбеки запроса
    interface Callbacks {
        @Throws(JSONException::class)
        fun onJSONResult(result: JSONObject)
        fun onError(message: String)
        fun onCheck(available: Boolean)
        fun onImage(bitmap: Bitmap)
        fun onStringResult(result: String)
    }

    private class MyHandler//Конструктор
    /*type - тип запроса
    callbacks - коллбеки запроса*/(
        var type: RequestType,
        var callbacks: Callbacks
    ) : Handler(Looper.getMainLooper()) {

        // Runs on the main looper. For Json, parsing happens here, and a JSONException from
        // parsing or from onJSONResult turns into onError.
        override fun handleMessage(msg: Message) {
            if (msg.what == RESULT_OK) { //Результат выполнения успешен
                //Получаем результат в соответствии с типом запроса
                when (type) {
                    RequestType.CheckImage -> callbacks.onCheck(true)
                    RequestType.Image -> callbacks.onImage(msg.obj as Bitmap)
                    RequestType.String -> callbacks.onStringResult(msg.obj as String)
                    RequestType.Json -> try {
                        callbacks.onJSONResult(JSONObject(msg.obj as String))
                    } catch (e: JSONException) {
                        callbacks.onError(e.localizedMessage ?: "")
                    }
                }
            } else if (msg.what == RESULT_ERROR) { //Произошла ошибка
                // CheckImage never gets onError: every failure is reported as onCheck(false).
                if (type == RequestType.CheckImage) {
                    callbacks.onCheck(false)
                } else {
                    // Image failures send a null obj, which becomes an empty message here.
                    callbacks.onError((msg.obj as? String) ?: "")
                }
            }
        }

    }

    //Пара ключ - значение
    class KeyValuePair(//Ключ
        var key: String, //Значение
        var value: String
    )

    /*Метод, выполняющийся в отдельном потоке*/
    override fun run() {
        var inputStream: InputStream? = null

        //Разрешаем кукисы
        CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))

        //Преобразуем параметры запроса в строку параметров запроса
        val sb = StringBuilder()
        /**
         * Builds "k=v&k=v". Only values are URL-encoded and keys go as they are, e.g. [("a","x
         * y"),("b","1")] gives "a=x+y&b=1".
         */
        params?.forEachIndexed { i, pair ->
            try {
                if (i != 0) {
                    sb.append("&")
                }
                sb.append(pair.key).append("=").append(
                    URLEncoder.encode(pair.value, "UTF-8")
                )
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }

        /**
         * The query string is added only for GET with at least one parameter. POST sends the same
         * string as the body.
         */
        if (method == "GET" && sb.length > 0) {
            url += "?$sb"
        }
        val requestUrl = try {
            URL(url)
        } catch (e: MalformedURLException) { //Не удаётся создать URL из адреса
            // Sent even after cancelRequest.
            handler.sendMessage(handler.obtainMessage(RESULT_ERROR, e.localizedMessage))
            return
        }

        val urlConnection: HttpURLConnection
        try {
            urlConnection = requestUrl.openConnection() as HttpURLConnection //Создаём соединение
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8")
            urlConnection.setRequestProperty("User-Agent", "SelreNia HTTP Request")

            //Таймаут
            urlConnection.readTimeout = 10000
            // These are 10 s defaults. The GET branch raises both to 60 s, while POST keeps 10 s.
            urlConnection.connectTimeout = 10000
        } catch (e: Exception) { //Не удаётся создать соединение
            if (!shouldCancel) {
                handler.sendMessage(
                    handler.obtainMessage(
                        RESULT_ERROR,
                        e.localizedMessage
                    )
                )
            }
            return
        }
        if (method == "POST") { //Для метода POST открываем поток и записываем в него параметры запроса
            try {
                urlConnection.requestMethod = "POST"
                urlConnection.doOutput = true
                val out = BufferedOutputStream(urlConnection.outputStream)

                // toByteArray() encodes as UTF-8.
                out.write(sb.toString().toByteArray())
                out.flush()
                out.close()
            } catch (e: IOException) { //Ошибка при записи в поток
                if (!shouldCancel) {
                    handler.sendMessage(
                        handler.obtainMessage(
                            RESULT_ERROR,
                            e.localizedMessage
                        )
                    )
                }
                return
            }
        } else if (method == "GET") { //Для метода GET
            try {
                urlConnection.doOutput = false
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8")
                urlConnection.connectTimeout = 60 * 1000 //Таймаут 60 секунд на подключение
                urlConnection.readTimeout = 60 * 1000 //И на получение ответа
                urlConnection.connect()
            } catch (e: IOException) { //Ошибка при подключении и отправке запроса
                if (!shouldCancel) {
                    handler.sendMessage(
                        handler.obtainMessage(
                            RESULT_ERROR,
                            e.localizedMessage
                        )
                    )
                }
                return
            }
        }
        /**
         * Image types buffer the whole body in memory before decoding. Bytes that do not decode as
         * a bitmap count as an error.
         */
        if (type == RequestType.CheckImage || type == RequestType.Image) { //Тип запроса - проверка изображения или получение изображения
            try {
                inputStream = BufferedInputStream(urlConnection.inputStream)
            } catch (e: IOException) { //Ошибка при получении потока ввода
                handler.sendMessage(handler.obtainMessage(RESULT_ERROR, null))
                return
            }

            //Загрузка изображения
            try {
                val byteArrayOutputStream = ByteArrayOutputStream()
                val data = ByteArray(4096)
                var count =
                    0 //Количество прочитанных из потока байтов во время последней операции чтения
                // read returns -1 at end of stream, and the loop stops at the first count that is
                // not positive.
                while (inputStream.read(data).also { count = it } > 0) { //Пока в потоке еще остается что-то
                    byteArrayOutputStream.write(data, 0, count) //Записываем в массив с ранее прочитанными данными
                }
                val bytes = byteArrayOutputStream.toByteArray()
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap == null) {
                    handler.sendMessage(handler.obtainMessage(RESULT_ERROR, null))
                } else {
                    if (type == RequestType.CheckImage) {
                        // CheckImage still downloads and decodes the whole image, but reports only
                        // success with no bitmap.
                        handler.sendMessage(handler.obtainMessage(RESULT_OK, null))
                    } else {
                        handler.sendMessage(handler.obtainMessage(RESULT_OK, bitmap))
                    }
                }
            } catch (e: IOException) { //Произошла ошибка при загрузке изображения
                handler.sendMessage(handler.obtainMessage(RESULT_ERROR, null))
            } finally {
                try {
                    inputStream!!.close()
                } catch (e: IOException) {
                }
            }
        } else { //Тип запроса - получение JSON или строки
            val s = StringBuilder()
            try { //Получаем входящий поток
                inputStream = BufferedInputStream(urlConnection.inputStream)
                // Without an explicit charset, InputStreamReader uses the platform default, which
                // is UTF-8 on Android.
                val r: Reader = BufferedReader(InputStreamReader(inputStream))
                var n: Int
                val chars = CharArray(256)
                while (r.read(chars).also { n = it } != -1) {
                    s.append(chars, 0, n)
                    // Cancellation is checked after each chunk of up to 256 chars. The
                    // RuntimeException is caught below, so run returns without any callback.
                    if (shouldCancel) {
                        throw RuntimeException()
                    }
                }
            } catch (e: IOException) { //Произошла ошибка во время получения
                if (!shouldCancel) {
                    handler.sendMessage(
                        handler.obtainMessage(
                            RESULT_ERROR,
                            e.localizedMessage
                        )
                    )
                }
                return
            } catch (e: RuntimeException) { //Запрос отменён
                return
            } finally {
                urlConnection.disconnect()
            }
            Log.d("HTTP req", s.toString())
            if (!shouldCancel) {
                handler.sendMessage(
                    handler.obtainMessage(
                        RESULT_OK,
                        s.toString().trim { it <= ' ' && it != '\t' }) //Отправляем результат
                )
            }
        }
    }

    // Only sets the flag. The thread stops at its next check, and a connect or read already in
    // progress is not interrupted.
    fun cancelRequest() {
        shouldCancel = true
    }

    //Конструктор
    init {
        // callbacks is not kept as a property, so it is stored only inside the handler.
        handler = MyHandler(type, callbacks)
    }
}
