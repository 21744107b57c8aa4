/*
 * Exception for wave-file errors that writes a level-3 log entry when constructed, if a PhoneCore
 * is given and its logLevel is at least 3. The constructors mirror Throwable's, and those taking a
 * cause log through logError. It extends Throwable directly, so callers must declare or catch it.
 */
package quarivia;

/**
 * wave文件出错时抛出的异常，构造时写日志。
 */
class WaveFileException extends Throwable {
	public WaveFileException(PhoneCore aPhone) {
		if (aPhone != null) {
			if (aPhone.logLevel >= 3) {
				aPhone.writeLog(3, "WARNING, wave file X1: err");
			}
		}
	}

	public WaveFileException(PhoneCore aPhone, String aMsg) {
		super(aMsg);
		if (aPhone != null) {
			if (aPhone.logLevel >= 3) {
				// A null message is logged as empty text; the stored message stays null because
				// super already received it.
				if (aMsg == null) {
					aMsg = "";
				}
				aPhone.writeLog(3, "WARNING, wave file X2: " + aMsg);
			}
		}
	}

	public WaveFileException(PhoneCore aPhone, String aMsg, Throwable aThr) {
		super(aMsg, aThr);
		if (aPhone != null) {
			if (aPhone.logLevel >= 3) {
				if (aMsg == null) {
					aMsg = "";
				}
				aPhone.logError(3, "wave file X3: " + aMsg, aThr);
			}
		}
	}

	public WaveFileException(PhoneCore aPhone, Throwable aThr) {
		super(aThr);
		if (aPhone != null) {
			if (aPhone.logLevel >= 3) {
				aPhone.logError(3, "wave file X4", aThr);
			}
		}
	}
}
