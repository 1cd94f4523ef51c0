/*
 * Shows a dialog-styled activity for one of two events, chosen by the "Type" extra: a car-arrived
 * notice or a finished-ride feedback form. onCreate finishes at once when there are no extras;
 * otherwise it creates the media player and builds the chosen layout from the extras plus taxi
 * info stored as JSON in shared preferences. The feedback form's state is kept in the feedback
 * field, which is set by the like and dislike handlers or by the "feedback" extra. That rating is
 * sent with the checked driver fails, the ban flag and the text, and on success it is returned as
 * the activity result. The player is released in onStop and recreated by playSound if reset
 * throws.
 */
package ru.selrenia.s281140.taxiliusi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import ru.selrenia.s281140.taxiliusi.databinding.CarArrivedDialogBinding
import ru.selrenia.s281140.taxiliusi.databinding.OrderFinishedDialogBinding

class ExternalDialogsActivity : AppCompatActivity() {
  /**
   * Must exist before showDialog runs, because playSound only acts through this reference.
   */
  private var mediaPlayer: MediaPlayer? = null
  /**
   * Raw resource id of the sound last started; reset to 0 when a non-looping sound completes.
   */
  private var soundPlaying = 0
  private val gson = Gson()
  /**
   * Rating: 1 for like, -1 for dislike, 0 for none; sent with the feedback and put into the result
   * intent.
   */
  var feedback = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTheme(R.style.TransparentDialogDay)
    overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity)
    // The Elvis branch runs only when extras are null, because showDialog returns Unit, which is
    // never null.
    intent.extras?.let {
      initializeMediaPlayer()
      showDialog(it)
    } ?: finish()
  }

  /**
   * Stops and releases the player whenever the activity leaves the screen, so the looping arrival
   * sound does not keep playing.
   */
  override fun onStop() {
    releaseMediaPlayer()
    super.onStop()
  }

  /**
   * Plays the same transition on exit; the buttons, the back key and every error path close
   * through here.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity)
  }

  private fun showDialog(dialogData: Bundle) {
    // A missing type gives -1, which falls to the else branch and closes the activity.
    val dialogType = dialogData.getInt("Type", -1)
    val sharedPref = getSharedPreferences("SelreNia", Context.MODE_PRIVATE)
    val taxiInfoJson = sharedPref.getString(TAXI_INFO, "") ?: ""
    // Both dialogs need the currency from the taxi info, so missing info or a city without a
    // currency closes the activity.
    if (taxiInfoJson.isEmpty()) return finish()

    val taxiInfo = gson.fromJson(taxiInfoJson, TaxiInfo::class.java)
    val currency = taxiInfo.currentCity?.currency?.toString(this) ?: return finish()
    when (dialogType) {
      D_CAR_ARRIVED -> {
        // The extra holds seconds since the epoch as a string; for example, 90 becomes 90000 ms
        // and is shown as HH:mm:ss in the local zone. The `!!` throws if the extra is absent.
        val unixDate = dialogData.getString("free_waiting_end")!!.toLong()
        val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val freeWaitingEndTime = dateFormat.format(Date(unixDate * 1000L))
        // For example, a tariff of "5" gives "5 <currency>/<minute>".
        val waitingTariff = dialogData.getString("waiting_tariff") + " " + currency + "/" + getString(R.string.minute)
        val v = CarArrivedDialogBinding.inflate(layoutInflater, null, false)
        val bm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        bm?.let {
          val roundBitmap = RoundedBitmapDrawableFactory.create(resources, it)
          roundBitmap.cornerRadius = 64.0f
          v.ivIcon.setImageDrawable(roundBitmap)
        }
        val ico = AppCompatResources.getDrawable(this, R.drawable.ic_driver_is_waiting)
        v.ivIllustration.setImageDrawable(ico)
        v.tvInfo.text = getString(R.string.car_arrived_message, freeWaitingEndTime, waitingTariff)
        v.bGoingOut.setOnClickListener { finish() }
        // The sound loops until onStop releases the player.
        playSound(R.raw.sound_4_2, true)
        setContentView(v.root)
      }
      D_RIDE_FINISHED -> {
        val v = OrderFinishedDialogBinding.inflate(layoutInflater, null, false)
        val bm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        bm?.let {
          val roundBitmap = RoundedBitmapDrawableFactory.create(resources, it)
          roundBitmap.cornerRadius = 64.0f
          v.ivIcon.setImageDrawable(roundBitmap)
        }

        val onlyFeedback = dialogData.getBoolean("is_only_feedback")
        val readOnly = dialogData.getBoolean("read_only")
        // Feedback-only mode hides the order summary and leaves just the rating controls.
        if (onlyFeedback) {
          v.ivIcon.visibility = View.GONE
          v.tvTitle.visibility = View.GONE
          v.ivIllustration.visibility = View.GONE
          v.tvInfo.visibility = View.GONE
        } else {
          val ico = AppCompatResources.getDrawable(this, R.drawable.ic_order_complete)
          v.ivIllustration.setImageDrawable(ico)
          val orderTotal = dialogData.getString("order_total") + currency
          v.tvInfo.text = getString(R.string.order_finished_message, orderTotal)
        }

        // The buttons are disabled, but callOnClick below still runs their handlers, so a stored
        // rating is still displayed.
        if (readOnly) {
          v.bLike.isEnabled = false
          v.bDislike.isEnabled = false
        }

        // The fail list starts hidden; only the dislike handler shows it.
        v.rvDriverFails.visibility = View.GONE
        v.tvDriverFails.visibility = View.GONE
        val driverFails = taxiInfo.driver_fails
        val serverFailReasons = dialogData.getIntArray("fail_reasons")
        val selectedFails = HashSet<Int>()
        // Keeps the server fail ids that match a known driver fail. For example, [3, 7] against
        // known ids {3, 5} gives {3}. Because return@forEach only ends the inner lambda call, it
        // acts like continue, and the set absorbs any duplicates.
        serverFailReasons?.let { arr ->
          arr.forEach { failId ->
            driverFails.forEach {
              if (failId == it.id) {
                selectedFails += failId
                return@forEach
              }
            }
          }
        }
        v.rvDriverFails.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter's selected collection is what the send button submits.
        val driverFailsAdapter = DriverFailsAdapter(this, driverFails, selectedFails)
        v.rvDriverFails.adapter = driverFailsAdapter

        v.tvTips.visibility = View.GONE
        v.bTip10.visibility = View.GONE
        v.bTip20.visibility = View.GONE
        v.bTip50.visibility = View.GONE
        v.bTip100.visibility = View.GONE
        v.bTip500.visibility = View.GONE

        // The ban checkbox and the text field start hidden but are prefilled from the extras, so a
        // read-only view shows the stored values.
        v.tilFeedback.visibility = View.GONE
        v.cbBanDriver.visibility = View.GONE
        val serverBannedDriver = dialogData.getBoolean("ban_driver", false)
        v.cbBanDriver.isChecked = serverBannedDriver
        v.etFeedback.setText(dialogData.getString("additional_feedback"))

        v.bSendFeedback.visibility = View.GONE
        // The send only happens when user info is stored; otherwise the click does nothing.
        v.bSendFeedback.setOnClickListener {
          val userData = sharedPref.getString(USER_INFO, "") ?: ""
          if (userData.isNotEmpty()) {
            val userInfo = gson.fromJson(userData, UserInfo::class.java)
            v.tvErrorMsg.visibility = View.GONE
            sendFeedback(
              getString(R.string.lang),
              dialogData.getLong("order_id"),
              feedback,
              v.cbBanDriver.isChecked,
              v.etFeedback.text?.toString(),
              driverFailsAdapter.selected,
              userInfo.phone,
              userInfo.auth_dev_id,
              userInfo.auth_key)
            { status, msg ->
              if (status == 1) {
                // A rating of 0 also gets the negative thanks, because only a positive value takes
                // the first branch.
                if (feedback > 0) {
                  AlertDialog.Builder(this)
                    .setMessage(R.string.positive_feedback_thanks)
                    .setPositiveButton(R.string.button_close) { _, _ ->
                      val i = Intent()
                      i.putExtra("feedback", feedback)
                      setResult(Activity.RESULT_OK, i)
                      finish()
                    }
                    .create()
                    .show()
                } else {
                  AlertDialog.Builder(this)
                    .setMessage(R.string.negative_feedback_thanks)
                    .setPositiveButton(R.string.button_close) { _, _ ->
                      val i = Intent()
                      i.putExtra("feedback", feedback)
                      setResult(Activity.RESULT_OK, i)
                      finish()
                    }
                    .create()
                    .show()
                }
              } else {
                // Status -1 drops the stored user info. In all failure cases, the server message
                // or a generic network error is shown.
                if (status == -1) {
                  val editor = sharedPref.edit()
                  editor.remove(USER_INFO)
                  editor.apply()
                }
                if (msg != null)
                  v.tvErrorMsg.text = msg
                else
                  v.tvErrorMsg.text = getString(R.string.common_network_error)
                v.tvErrorMsg.visibility = View.VISIBLE
              }
            }
          }
        }

        v.bClose.setOnClickListener { finish() }
        // Like shows the text field, shows the ban checkbox only when the server reported a ban,
        // and hides the fail list.
        v.bLike.setOnClickListener {
          feedback = 1
          v.ivIllustration.visibility = View.GONE
          v.tvInfo.visibility = View.GONE
          v.bLike.setImageResource(R.drawable.ic_thumb_up)
          v.bDislike.setImageResource(R.drawable.ic_thumb_down_empty)
          v.tilFeedback.visibility = View.VISIBLE
          if (!readOnly)
            v.bSendFeedback.visibility = View.VISIBLE
          else {
            v.tilFeedback.isEnabled = false
            v.tilFeedback.isFocusable = false
            v.cbBanDriver.isEnabled = false
          }

          if (serverBannedDriver)
            v.cbBanDriver.visibility = View.VISIBLE
          else
            v.cbBanDriver.visibility = View.GONE

          v.rvDriverFails.visibility = View.GONE
          v.tvDriverFails.visibility = View.GONE
        }

        // Dislike shows the fail list and send button unless the form is read-only. The ban
        // checkbox is always visible here.
        v.bDislike.setOnClickListener {
          feedback = -1
          v.ivIllustration.visibility = View.GONE
          v.tvInfo.visibility = View.GONE
          v.bLike.setImageResource(R.drawable.ic_thumb_up_empty)
          v.bDislike.setImageResource(R.drawable.ic_thumb_down)
          v.tilFeedback.visibility = View.VISIBLE
          if (!readOnly) {
            v.rvDriverFails.visibility = View.VISIBLE
            v.tvDriverFails.visibility = View.VISIBLE
            v.rvDriverFails.requestLayout()
            v.bSendFeedback.visibility = View.VISIBLE
          } else {
            v.tilFeedback.isEnabled = false
            v.tilFeedback.isFocusable = false
            v.cbBanDriver.isEnabled = false
          }
          v.cbBanDriver.visibility = View.VISIBLE
        }

        // A missing value reads as 0, so no handler runs. A stored ±1 replays the matching click
        // so the layout matches the saved rating.
        val serverLike = dialogData.getInt("feedback")
        feedback = serverLike
        if (serverLike == 1) v.bLike.callOnClick()
        else if (serverLike == -1) v.bDislike.callOnClick()

        setContentView(v.root)
      }
      else -> finish()
    }
  }

  /**
   * Stop and reset are attempted only while playing. An IllegalStateException from a player in a
   * bad state is ignored so that release still runs.
   */
  private fun releaseMediaPlayer() {
    try {
      mediaPlayer?.let {
        if (it.isPlaying) {
          it.stop()
          it.reset()
        }
      }
    }
    catch (e: IllegalStateException) {}
    mediaPlayer?.release()
  }

  private fun initializeMediaPlayer() {
    val mediaPlayer = MediaPlayer()
    // A looping player never completes, so soundPlaying keeps its id while the sound loops.
    mediaPlayer.setOnCompletionListener { mp ->
      if (!mp.isLooping) soundPlaying = 0
    }
    mediaPlayer.setOnErrorListener { _, what, extra ->
      Log.d("ZT", "Service dialog activity media player error: $what extra:$extra")
      // Returning false lets MediaPlayer go on to call the completion listener after the error.
      false
    }
    this.mediaPlayer = mediaPlayer
  }

  private fun playSound(id: Int, loop: Boolean) {
    // reset returns the player to idle so a new data source can be set; if reset throws, a fresh
    // player replaces the old one.
    try { mediaPlayer?.reset() }
    catch (e: IllegalStateException) {
      mediaPlayer?.release()
      // Если проигрыватель звука был уничтожен, значим необходимо
      // повторно его проиницализировать
      initializeMediaPlayer()
    }

    // Without a descriptor for the raw resource, no sound is played.
    val afd = resources.openRawResourceFd(id) ?: return
    try {
      mediaPlayer?.apply {
        // The descriptor is closed right after setDataSource, before prepare.
        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()
        prepare()
        start()
        // Looping is set after start, so a short sound could finish before it takes effect.
        isLooping = loop

        soundPlaying = id
      }
    }
    catch (e: IOException) { e.printStackTrace() }
  }

  /**
   * Back closes with the exit animation and sets no result.
   */
  override fun onBackPressed() {
    finish()
  }

  companion object {
    /**
     * Values expected in the "Type" extra; any other value closes the activity.
     */
    const val D_CAR_ARRIVED = 1
    const val D_RIDE_FINISHED = 2
  }
}
