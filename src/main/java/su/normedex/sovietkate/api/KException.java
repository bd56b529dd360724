package su.normedex.sovietkate.api;

/**
 * An error answered by the API: {"error":{"error_code":..,"error_msg":..,...}}.
 */
public class KException extends Exception
{
	private static final long serialVersionUID = 1L;

	public int error_code;
	/**
	 * The request that failed, for error reports.
	 */
	public String url;
	/**
	 * Set for error 14 (captcha needed).
	 */
	public String captcha_img;
	public String captcha_sid;
	/**
	 * Set for error 17 (validation required).
	 */
	public String redirect_uri;

	public KException(int error_code, String message, String url)
	{
		super(message);
		this.error_code = error_code;
		this.url = url;
	}

}
