/*
 * Renders each ReceiptInfo in the list as a fiscal receipt card in a RecyclerView.
 * onCreateViewHolder inflates one ReceiptLayoutBinding per row, and onBindViewHolder fills it from
 * the receipt at that position. The sign of the cash plus cashless total picks an income or refund
 * heading, and the absolute total feeds every amount line and the QR bitmap built next to the
 * fiscal fields. The adapter reads the list passed in at construction and calls no notify methods
 * itself.
 */
package ru.selrenia.s281140.taxiliusi

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.glxn.qrgen.android.QRCode
import ru.selrenia.s281140.taxiliusi.databinding.ReceiptLayoutBinding
import java.util.Locale
import kotlin.math.abs

class ReceiptsAdapter(private val context: Context, private val receipts: ArrayList<ReceiptInfo>) : RecyclerView.Adapter<ReceiptsAdapter.ViewHolder>() {

    class ViewHolder(val binding: ReceiptLayoutBinding) : RecyclerView.ViewHolder(binding.root)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ReceiptLayoutBinding.inflate(LayoutInflater.from(context), parent, false)
        return ViewHolder(binding)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = holder.binding
        val receipt = receipts[position]
        binding.tvTaxiOwner.text = receipt.orgTitle
        binding.tvINN.text = "ИНН: ${receipt.orgINN}"
        // Cash and cashless parts are summed, and a negative total marks a refund: cashSum -100
        // and cashlessSum -50 give -150, so the heading is ВОЗВРАТ, receiptNumber is 2 and cost
        // becomes 150.
        var cost = receipt.cashSum + receipt.cashlessSum
        var receiptNumber: Int // 1 — приход, 2 — возврат
        val receiptType : String
        if(cost >= 0){
            receiptType = "КАССОВЫЙ ЧЕК. ПРИХОД"
            receiptNumber = 1
        }else{
            receiptType = "КАССОВЫЙ ЧЕК. ВОЗВРАТ"
            receiptNumber = 2
            cost = -cost
        }
        binding.tvReceiptType.text = receiptType
        binding.tvOperationTitle.text = receipt.paymentSubject
        // Quantity is always printed as 1.000, so the price and the line total show the same
        // value.
        binding.tvPrice.text = String.format(Locale.getDefault(), "%.2f × 1.000 =%.2f", cost, cost)
        val totalCostDisplay = String.format(Locale.getDefault(), "=%.2f", cost)
        binding.tvTotalSum.text = totalCostDisplay
        binding.tvSumNoVAT.text = totalCostDisplay
        binding.tvTotalReceived.text = totalCostDisplay
        // An exact zero hides the row; otherwise abs keeps refund parts positive, like the total.
        if(receipt.cashSum == 0f) {
            binding.tvCashTitle.visibility = View.GONE
            binding.tvCash.visibility = View.GONE
        }else{
            binding.tvCashTitle.visibility = View.VISIBLE
            binding.tvCash.visibility = View.VISIBLE
            binding.tvCash.text = String.format(Locale.getDefault(), "=%.2f", abs(receipt.cashSum))
        }
        if(receipt.cashlessSum == 0f) {
            binding.tvCashlessTitle.visibility = View.GONE
            binding.tvCashless.visibility = View.GONE
        }else{
            binding.tvCashlessTitle.visibility = View.VISIBLE
            binding.tvCashless.visibility = View.VISIBLE
            binding.tvCashless.text = String.format(Locale.getDefault(), "=%.2f", abs(receipt.cashlessSum))
        }
        binding.tvSN.text = receipt.KKMSerialNumber
        binding.tvFNSN.text = receipt.FNSerial
        binding.tvDocN.text = receipt.documentNumber
        binding.tvFiscalSign.text = receipt.fiscalSign
        binding.tvRNKKT.text = receipt.KKMRegistrationNumber
        binding.tvDate.text = receipt.dateForDisplay
        binding.tvOFD.text = receipt.ofdTitle
        binding.tvFNSSite.text = receipt.FNSSite
        try {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; n
            // carries 1 for income or 2 for refund, and s is the absolute total.
            val qr = String.format(Locale.ENGLISH,"t=%s&s=%.2f&fn=%s&i=%s&fp=%s&n=%d", receipt.checkDate, cost, receipt.FNSerial, receipt.documentNumber, receipt.fiscalSign, receiptNumber)
            val bitmap = QRCode.from(qr).withSize(150, 150).bitmap()
            binding.ivQRCode.setImageBitmap(bitmap)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return receipts.size
    }
}
