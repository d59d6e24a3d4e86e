/*
 * Wraps a server JSON description of a payment method and maps its numeric code to
 * PaymentMethodType. isSupported checks that code against the application's supported list. The
 * label and description fill the DescriptiveItem contract, and getImageDrawable picks an icon from
 * the mapped type. All reads use the wrapped object, and the optString getters return "" for
 * missing keys.
 */
package de.alrivel.entity;

import de.alrivel.R;
import de.alrivel.android.CustomApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod implements DescriptiveItem {

	private JSONObject data;
	
	/**
	 * Numeric codes here must match the switch in getType; the titles are German display strings.
	 */
	public enum PaymentMethodType {
		NONE			(0,   ""),
		CASH			(1,   "Barzahlung"),
		EC				(3,   "EC-Kartenzahlung"),
		
		MOBILETERMINAL  (100, "EC-Kartenzahlung"),
		MOBILETERMINALEC(101, "EC-Kartenzahlung"),
		EC_V2 			(103, "EC-Kartenzahlung"),
		
		VISA			(201, "VISA"),
		MASTERCARD		(202, "MasterCard"),
		
        GIROPAY			(300, "Giropay"),
		
		PAYPAL			(400, "PayPal"),
        PIZZADE_VOUCHER (501, "pizza.de Gutschein");
		
		private int type;
		private String title;
		private PaymentMethodType(int type, String title) {
			this.type = type;
			this.title = title;
		}
		public int getType() {
			return type;
		}
		public String getTitle() {
			return title;
		}
	};
	

	public PaymentMethod(JSONObject data) {
		this.data = data;
	}
	

	/**
	 * Reads "id", or "type" if "id" is absent. For example, {"type":201} gives VISA. Null data
	 * becomes code 0 and so NONE, as do an unknown code and a missing or non-numeric field.
	 */
	public PaymentMethodType getType() {
		PaymentMethodType res;
		try {
            int id = 0;
            if (data != null) {
                if (data.has("id")) {
                    id = data.getInt("id");
                } else {
                    id = data.getInt("type");
                }
            }

			switch(id) {
				case   1: res = PaymentMethodType.CASH;              break;
				case   3: res = PaymentMethodType.EC;                break;
				
				case 100: res = PaymentMethodType.MOBILETERMINAL;    break;
				case 101: res = PaymentMethodType.MOBILETERMINALEC;  break;
				case 103: res = PaymentMethodType.EC_V2;             break;
				
				case 201: res = PaymentMethodType.VISA;              break;
				case 202: res = PaymentMethodType.MASTERCARD;        break;
				
                case 300: res = PaymentMethodType.GIROPAY;           break;
				
				case 400: res = PaymentMethodType.PAYPAL;            break;
                case 501: res = PaymentMethodType.PIZZADE_VOUCHER;   break;
				default:  res = PaymentMethodType.NONE;
			}
		} catch(JSONException e) {
			res = PaymentMethodType.NONE;
		}
		
		return res;
	}
	
	/**
	 * Compares the numeric code with the application's list, so NONE (code 0) counts as supported
	 * only if 0 is in that list.
	 */
	public boolean isSupported() {
		PaymentMethodType type = getType();
		for(int supportedMethod: CustomApplication.getSupportedPaymentMethods()) {
			if(type.getType() == supportedMethod)
				return true;
		}
		
		return false;
	}
	
	public String getLabel() {
		return data.optString("label", "");	
	}
	
	public String getMethodDescription() {
		return data.optString("desc", "");	
	}
	
	@Override
	public String getName() {
		return getLabel();		
	}
	
	@Override
	public String getDescription() {
		return getMethodDescription();	
	}
	
	public boolean getAccountRequired() {
		// Missing key means no account is needed.
		return data.optBoolean("requires_valid_user", false);
	}
	
	public String getActivationUrl() {
	  return data.optString("activation_url");
	}
	
	/**
	 * Returns 0 for types without an icon: NONE, MOBILETERMINAL and the voucher type.
	 */
	public int getImageDrawable() {
		int imageId = 0;
		switch(getType())
		{
			case   CASH:				imageId=R.drawable.payment_cash;	break;
			case   EC:				imageId=R.drawable.payment_ec;		break;
			case   MOBILETERMINALEC:	imageId=R.drawable.payment_ec;		break;
			case   EC_V2:	            imageId=R.drawable.payment_ec;		break;
			case   PAYPAL:			imageId=R.drawable.payment_paypal;	break;
			case   VISA:			    imageId=R.drawable.payment_visa;	break;
			case   MASTERCARD:		imageId=R.drawable.payment_master;	break;
			case   GIROPAY:			imageId=R.drawable.payment_gpay;	break;
		}
		return imageId;
	}
	
}
