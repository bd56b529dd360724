package com.elvaza.utils;

/**
 * Told the size of a transfer and, while it runs, how many bytes have gone through.
 */
public interface UploadProgressListener {
	void publishProgress(long currentValue);

	void setTotalAmount(long totalAmount);
}
