package com.garvovia.control;

import netscape.javascript.JSObject;

/**
 * Synchronous reporter to JS.
 * 
 */
public class Reporter {
	/**
	 * Both fields are set only by the constructor. A null object disables every callback.
	 */
	private JSObject m_callbackObject;
	private String m_callbackMethod;

	/**
	 * Error code.
	 */
	public enum ErrorCode {
		/**
		 * ERR_SERVER
		 */
		Server,

		/**
		 * ERR_AUTH
		 */
		Auth,

		/**
		 * ERR_REGISTER
		 */
		Register,

		/**
		 * ERR_MESSAGE
		 */
		Message,

		/**
		 * ERR_NOTIFY
		 */
		Notify,

		/**
		 * ERR_OPTIONS
		 */
		Options,

		/**
		 * ERR_INVITE
		 */
		Invite,

		/**
		 * ERR_REFER
		 */
		Refer,

		/**
		 * ERR_SUBSCRIBE
		 */
		Subscribe,

		/**
		 * ERR_DTMF
		 */
		Dtmf,

		/**
		 * ERR_KEEP
		 */
		Keep,

		/**
		 * ERR_RESPONSE
		 */
		Response
	}

	/**
	 * Reporter.
	 * 
	 * @param callbackObject
	 *            Target object
	 * @param callbackMethod
	 *            Method name
	 */
	public Reporter(JSObject callbackObject, String callbackMethod) {
		m_callbackObject = callbackObject;
		m_callbackMethod = callbackMethod;
	}

	/**
	 * Helper method for calling handler.
	 * 
	 * @param params
	 *            Method parameters
	 */
	private synchronized void callListener(String[] params) {
		// With no callback object every event is silently dropped. The array's first element names
		// the event and the rest follow it as arguments. Synchronized so events raised from
		// several threads reach the script one at a time.
		if (m_callbackObject != null)
			m_callbackObject.call(m_callbackMethod, (Object[]) params);
	}

	/**
	 * Mapping an error code to its key.
	 * 
	 * @param code
	 *            ErrorCode
	 * @return Key
	 */
	private String getErrorCode(ErrorCode code) {
		String retval = "ERR_UNSPECIFIED";
		// Any constant not listed keeps ERR_UNSPECIFIED. A null code throws NullPointerException
		// here, because switching on a null enum does.
		switch (code) {
		case Server:
			retval = "ERR_SERVER";
			break;
		case Auth:
			retval = "ERR_AUTH";
			break;
		case Register:
			retval = "ERR_REGISTER";
			break;
		case Message:
			retval = "ERR_MESSAGE";
			break;
		case Notify:
			retval = "ERR_NOTIFY";
			break;
		case Options:
			retval = "ERR_OPTIONS";
			break;
		case Invite:
			retval = "ERR_INVITE";
			break;
		case Refer:
			retval = "ERR_REFER";
			break;
		case Subscribe:
			retval = "ERR_SUBSCRIBE";
			break;
		case Dtmf:
			retval = "ERR_DTMF";
			break;
		case Keep:
			retval = "ERR_KEEP";
			break;
		case Response:
			retval = "ERR_RESPONSE";
			break;
		}

		return retval;
	}

	/**
	 * Sending the error with the formulated error key.
	 * 
	 * @param errorKey
	 *            Error description
	 * @param errorCode
	 *            ErrorCode
	 */
	public void error(String errorKey, ErrorCode errorCode) {
		// Arguments go in the order event name, caller's key, mapped code, for example "Error",
		// key, "ERR_AUTH" for Auth.
		callListener(new String[] { "Error", errorKey, this.getErrorCode(errorCode) });
	}

	/**
	 * Sending an authetication request.
	 * 
	 * @param authenticateHeader
	 *            Authetication header
	 * @param method
	 *            Request method
	 * @param requestUri
	 *            Request URI
	 */
	public void authenticate(String authenticateHeader, String method, String requestUri) {
		// The header, method and URI are passed through unchanged, in this order.
		callListener(new String[] { "Authenticate", authenticateHeader, method, requestUri });
	}

	/**
	 * Sending an information message.
	 * 
	 * @param message
	 *            Information text
	 */
	public void info(String message) {
		callListener(new String[] { "Info", message });
	}

	/**
	 * Sending a call finished.
	 * 
	 * @param message
	 *            Information message
	 */
	public void callFinished(String message) {
		callListener(new String[] { "CallFinished", message });
	}

	/**
	 * Sending an incoming call.
	 * 
	 * @param from
	 *            Call SIP address
	 * @param video
	 *            Video flag
	 */
	public void incomingCall(String from, String video) {
		// The video flag travels as a string; it is not converted to a boolean.
		callListener(new String[] { "IncomingCall", from, video });
	}

	/**
	 * Sending an incoming conference message.
	 * 
	 * @param participantId
	 *            who send message
	 * @param messageText
	 *            message itself
	 */
	public void incomingConferenceMessage(String participantId, String messageText) {
		callListener(new String[] { "IncomingConferenceMessage", participantId, messageText });
	}

	/**
	 * Sending an incoming participant message.
	 * 
	 * @param participantId
	 *            who send message
	 * @param messageText
	 *            message itself
	 */
	public void incomingParticipantMessage(String participantId, String messageText) {
		callListener(new String[] { "IncomingParticipantMessage", participantId, messageText });
	}

	/**
	 * Sending an call establishment.
	 * 
	 * @param from
	 *            Call SIP address
	 * @param initialized
	 *            Initialization flag
	 * @param reason
	 *            Reason
	 */
	public void callEstablished(String from, String initialized, String reason) {
		callListener(new String[] { "CallEstablished", from, initialized, reason });
	}

	/**
	 * Sending a user busy.
	 * 
	 * @param address
	 *            Call SIP address
	 */
	public void userBusy(String address) {
		callListener(new String[] { "UserBusy", address });
	}

	/**
	 * Sending a call canceled.
	 * 
	 * @param message
	 *            Information message
	 */
	public void callCanceled(String message) {
		callListener(new String[] { "CallCanceled", message });
	}

	/**
	 * Sending a notification.
	 * 
	 * @param address
	 *            Address
	 * @param status
	 *            Status
	 */
	public void notification(String address, String status) {
		callListener(new String[] { "Notification", address, status });
	}

	/**
	 * Sending a registration event.
	 *
	 * @param registrar
	 * 			  Registrar host
	 *
	 * @param state
	 *            Registration state
	 */
	public void registrationEvent(String registrar, String state) {
		callListener(new String[] { "RegistrationEvent", registrar, state });
	}

	/**
	 * Sending an mikogo error.
	 *
	 * @param reason
	 * 			  error
	 *
	 */
	public void mikogoError(String reason) {
		// The reason strings used in this file are MIKOGO_NOT_SIGNED and STOPPER_NOT_SIGNED.
		callListener(new String[] { "MikogoError", reason });
	}

	/**
	 * Sending mikogo started message
	 * 
	 */
	public void mikogoStarted() {
		// Only the event name is sent, with no further arguments.
		callListener(new String[] { "MikogoStarted" });
	}
	
	/**
	 * Sending mikogo stopped message
	 * 
	 */
	public void mikogoStopped() {
		callListener(new String[] { "MikogoStopped" });
	}
}
