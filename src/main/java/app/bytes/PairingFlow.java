/*
 * Pairs the app with a device through a chain of commands on the shared RequestManager. Each
 * response listener enqueues the next command, so the steps run strictly one after another, and
 * any error or timeout ends in callback.onFailure. startDevicePairing chooses between two paths.
 * The full path checks the certificate, exchanges EC keys, verifies a signature over both public
 * keys, and agrees on a user id, counter and session seeds. It then turns encryption on and
 * confirms the user id and counter again. The resume path reuses a stored session and only renews
 * the seeds. The key material and session values are held in static fields, so every run
 * overwrites the previous run's values.
 */
package app.bytes;

import app.channel.RequestManager;
import app.crypto.SecurityHelper;
import app.model.ClimaDevice;
import app.model.KeyedPayload;

import R.BytesPayloadAckCommand;
import R.BytesPayloadCommand;
import R.CertificateCommand;
import R.EchoBytesCommand;
import R.IntByteCommand;
import R.KeyPairCommand;
import R.TimedBytesAckCommand;
import R.TimedBytesCommand;

import protocol.PairingRequest;
import protocol.PairingResponse;

import logging.Logger;

import failures.Failure;

import android.content.Context;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

public abstract class PairingFlow {

	protected final static String LOG_TAG = "s";

	protected static SecurityHelper cryptoHelper = new SecurityHelper();

	/**
	 * Holds the app's EC key pair, which is generated anew by each full pairing. The private half
	 * feeds the ECDH step, and the public half is part of the signed data.
	 */
	protected static PublicKey appPublicKey;

	protected static PrivateKey appPrivateKey;

	/**
	 * Holds the device key returned by keyPairCommand. Its public key is used both for ECDH and
	 * for the signature check.
	 */
	protected static KeyedPayload deviceDhKey;

	/**
	 * Holds the certificate stored by the first step. Its public key verifies the later signature,
	 * so the certificate step must come first.
	 */
	protected static X509Certificate deviceCertificate;

	/**
	 * Holds the ECDH result of the device public key and appPrivateKey. It is later turned into
	 * sessionKey and passed to createSession.
	 */
	protected static byte[] sharedSecret;

	protected static byte[] sessionKey;

	/**
	 * Holds fresh random bytes for each run. They are sent to the device and then set as the nonce
	 * base.
	 */
	protected static byte[] ivHead;

	/**
	 * Holds a fresh salt for each run. The device answers it with sessionRandom, and both seeds go
	 * into the session.
	 */
	protected static byte[] ivTail;

	protected static byte[] sessionRandom;

	/**
	 * Starts at 0. It is replaced by the device's reply and persisted as the device type, which
	 * resumePairing compares against the device's answer.
	 */
	protected static int userCounter;

	public static void reset() {
		// Clears the user data held by RequestManager.
		RequestManager.getInstance().getUserData().reset();
	}

	public static void startDevicePairing(final Context context, final ClimaDevice device, final PairingCallback callback) {
		Logger.debug(LOG_TAG, "startDevicePairing");
		// The user data must be initialised with the context before hasSession can be queried.
		RequestManager.getInstance().getUserData().init(context);
		// A device that went through runFullPairing to the ivHead step has its certificate,
		// location and type set on the object. resumePairing reads the location and type back, so
		// all three conditions plus a stored session are required to skip the full exchange.
		if (device.getLocation() != null && device.getCertificate() != null && RequestManager.getInstance().getUserData().hasSession(device.getSerialNumber().getBytes())) {
			resumePairing(context, device, callback);
		}
		else {
			runFullPairing(context, device, callback);
		}
	}

	/**
	 * Runs the full handshake. It builds every command up front, wires each listener to enqueue
	 * its successor, and then starts with the certificate request. The method returns immediately,
	 * and the outcome arrives only through the callback.
	 */
	protected static void runFullPairing(final Context context, final ClimaDevice device, final PairingCallback callback) {
		// This one listener is shared by every command in this run. Any error or timeout fails the
		// whole pairing with no retry.
		PairingRequest.ErrorListener errorListener = new PairingRequest.ErrorListener() {
			@Override
			public void onError(PairingRequest request, PairingResponse response, Failure error) {
				callback.onFailure();
			}
			@Override
			public void onTimeout(PairingRequest request) {
				callback.onFailure();
			}
		};

		final String androidId = cryptoHelper.getAndroidId(context);
		// The same hash is sent twice: first in plain and then again once encryption is on.
		final byte[] userIdHash = cryptoHelper.sha256Truncate8(androidId.getBytes());
		userCounter = 0;

		// The public key is encoded by encodeFixed64 for dhInitCommand. encodeRawPublicKey is used
		// later to build the signed data.
		KeyPair deviceDhKeyPair = cryptoHelper.generateEcKeyPair();
		appPrivateKey = deviceDhKeyPair.getPrivate();
		appPublicKey = deviceDhKeyPair.getPublic();
		byte[] deviceDhKeyBytes = cryptoHelper.encodeFixed64((ECPublicKey)deviceDhKeyPair.getPublic());

		Logger.debug(LOG_TAG, "App DH publickey: " + ByteUtils.toHexString(deviceDhKeyBytes));

		ivHead = cryptoHelper.generateRandomBytes();
		Logger.debug(LOG_TAG, "IVHead: " + ByteUtils.toHexString(ivHead));
		ivTail = cryptoHelper.generateSessionSalt();

		// The handshake travels unencrypted until the session is ready at the ivHead step.
		RequestManager.getInstance().setEncryptionEnabled(false);

		// The chain order is: certificate, DH init, device key, signature, user id, counter,
		// session random, ivHead, encrypted user id, and encrypted counter. Both counter commands
		// are built with 0. The encrypted one is updated once the device answers.
		final PairingRequest certCommand = new CertificateCommand();
		final TimedBytesAckCommand dhInitCommand = new TimedBytesAckCommand(deviceDhKeyBytes);
		final KeyPairCommand keyPairCommand = new KeyPairCommand();
		final TimedBytesCommand signatureCommand = new TimedBytesCommand();

		final PairingRequest userIdCommand = new BytesPayloadCommand(userIdHash);
		final PairingRequest counterCommand = new IntByteCommand(userCounter);
		final PairingRequest encryptedUserIdCommand = new BytesPayloadCommand(userIdHash);
		final IntByteCommand encryptedCounterCommand = new IntByteCommand(userCounter);
		final PairingRequest sessionRandomCommand = new EchoBytesCommand(ivTail);
		final PairingRequest ivHeadCommand = new BytesPayloadAckCommand(ivHead);

		certCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onCertificate((X509Certificate) value);
			}

			// Reads the first CN of the certificate subject and requires it to name the same
			// serial as the device.
			public void onCertificate(X509Certificate cert) {
				deviceCertificate = cert;
				X500Principal x500Principal = cert.getSubjectX500Principal();
				org.spongycastle.asn1.x500.X500Name x500Name = new org.spongycastle.asn1.x500.X500Name(x500Principal.getName());
				org.spongycastle.asn1.x500.RDN[] cn = x500Name.getRDNs(BCStyle.CN);
				String commonName = IETFUtils.valueToString(cn[0].getFirst().getValue());
				Logger.debug(LOG_TAG, "Certificate CN: " + commonName);
				Logger.debug(LOG_TAG, "Certificate Clima serial: " + device.getSerialNumber());
				// Both sides are compared as integers, so leading zeros do not matter: "00123" and
				// "123" both become "123". parseInt throws NumberFormatException if either side is
				// not a decimal integer.
				if (!Integer.toString(Integer.parseInt(device.getSerialNumber())).equalsIgnoreCase(Integer.toString(Integer.parseInt(commonName)))) {
					callback.onFailure();
					return;
				}

				// The certificate is attached to the device and key exchange begins only if
				// verifyCertificate accepts it.
				if (cryptoHelper.verifyCertificate(context, cert)) {
					device.setCertificate(deviceCertificate);
					RequestManager.getInstance().enqueue(dhInitCommand);
				}
				else {
					callback.onFailure();
				}
			}
		});
		certCommand.setErrorListener(errorListener);

		dhInitCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onDhInitAck((Boolean) value);
			}

			// The Boolean is not checked. Any response moves the flow on to requesting the device
			// key.
			public void onDhInitAck(Boolean value) {
				Logger.debug(LOG_TAG, "DH init pairing OK");
				RequestManager.getInstance().enqueue(keyPairCommand);
			}
		});
		dhInitCommand.setErrorListener(errorListener);

		keyPairCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onDevicePublicKey((KeyedPayload) value);
			}

			public void onDevicePublicKey(KeyedPayload keyedPayload) {
				deviceDhKey = keyedPayload;
				// Relies on appPrivateKey from this same run.
				sharedSecret = cryptoHelper.ecdhSecret(deviceDhKey.getPublicKey(), appPrivateKey);
				Logger.debug(LOG_TAG, "Fw DH Publickey: " + ByteUtils.toHexString(deviceDhKey.getPayload()));
				RequestManager.getInstance().enqueue(signatureCommand);
			}
		});
		keyPairCommand.setErrorListener(errorListener);

		signatureCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onSignature((byte[]) value);
			}

			// Verifies that the device signed its own public key followed by the app's public key,
			// using the certificate's public key.
			public void onSignature(byte[] sign) {
				Logger.debug(LOG_TAG, "Fw signature: " +  ByteUtils.toHexString(sign));
				String error = null;

				if (appPublicKey == null) {
					error = "Smartphone DH PublicKey not found";
				}
				else if (deviceDhKey == null) {
					error = "Device DH PublicKey not found";
				}

				if (error != null) {
					Logger.debug(LOG_TAG, error);
					callback.onFailure();
				}
				else {
					byte[] androidKeyBytes = cryptoHelper.encodeRawPublicKey((ECPublicKey)appPublicKey);
					byte[] fwKeyBytes = cryptoHelper.encodeRawPublicKey((ECPublicKey)deviceDhKey.getPublicKey());

					// Device key bytes come first and app key bytes follow. For example, with two
					// 64-byte keys, indices 0 to 63 hold the device key and 64 to 127 hold the app
					// key.
					byte[] toBeSignedApp = new byte[androidKeyBytes.length + fwKeyBytes.length];
					for (int i = 0; i < fwKeyBytes.length; i++) {
						toBeSignedApp[i] = fwKeyBytes[i];
					}
					// i walks the tail of the buffer while j indexes the app key from 0.
					for (int i = fwKeyBytes.length, j = 0, len = toBeSignedApp.length; i < len; i++, j++) {
						toBeSignedApp[i] = androidKeyBytes[j];
					}
					Logger.debug(LOG_TAG, "To be signed app: " + ByteUtils.toHexString(toBeSignedApp));

					boolean verified = cryptoHelper.verifySignature(toBeSignedApp, sign, deviceCertificate.getPublicKey());
					Logger.debug(LOG_TAG, "To be signed app: " + (verified ? "Firma verificata!" : "Firma non valida"));

					if (verified) {
						RequestManager.getInstance().enqueue(userIdCommand);
					}
					else {
						callback.onFailure();
					}
				}
			}
		});
		signatureCommand.setErrorListener(errorListener);

		userIdCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onUserIdAck((Boolean) value);
			}

			public void onUserIdAck(Boolean value) {
				Logger.debug(LOG_TAG, "hashUserId " + ByteUtils.toHexString(userIdHash));
				RequestManager.getInstance().enqueue(counterCommand);
			}
		});
		userIdCommand.setErrorListener(errorListener);

		counterCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onCounter((Integer) value);
			}

			// The device returns the counter to use. It is written into encryptedCounterCommand so
			// that the later encrypted confirmation sends the same value.
			public void onCounter(Integer value) {
				userCounter = value;
				encryptedCounterCommand.updateByte(userCounter);
				Logger.debug(LOG_TAG, "userCounter: " + userCounter);
				// sessionKey is derived here from sharedSecret, after the key exchange has filled
				// it.
				sessionKey = cryptoHelper.sha256Truncate16(sharedSecret);

				RequestManager.getInstance().enqueue(sessionRandomCommand);
			}
		});
		counterCommand.setErrorListener(errorListener);

		sessionRandomCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onRandom((byte[]) value);
			}

			public void onRandom(byte[] rnd) {
				// Holds the device's answer to ivTail, which serves as the second session seed.
				sessionRandom = rnd;
				Logger.debug(LOG_TAG, "rndSessionDevice: " + ByteUtils.toHexString(sessionRandom));
				RequestManager.getInstance().enqueue(ivHeadCommand);
			}
		});
		sessionRandomCommand.setErrorListener(errorListener);

		ivHeadCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onIvHeadAck((Boolean) value);
			}

			// Persists the pairing state and opens the encrypted session. It proceeds only if the
			// user data reports ready and setEncryptionEnabled returns true.
			public void onIvHeadAck(Boolean value) {
				Logger.debug(LOG_TAG, "IVHead: " + ByteUtils.toHexString(ivHead));
				final byte[] deviceUID = device.getSerialNumber().getBytes();
				final byte[] androidUID = androidId.getBytes(); 
				Logger.debug(LOG_TAG, "deviceUID: " + ByteUtils.toHexString(deviceUID));
				// The counter is stored in the device's type field, and the Android id is stored
				// as its location. resumePairing later rebuilds the user id hash and the expected
				// counter from these two values.
				device.setType(userCounter);
				device.setLocation(androidId);
				RequestManager.getInstance().getUserData().setNonceBase(ivHead);
				RequestManager.getInstance().getUserData().createSession(deviceUID, androidUID, userCounter, sharedSecret, sessionKey, ivTail, sessionRandom);
				if (RequestManager.getInstance().getUserData().isReady()) {
					if (RequestManager.getInstance().setEncryptionEnabled(true)) {
						// The user id is sent a second time, now over the encrypted channel.
						RequestManager.getInstance().enqueue(encryptedUserIdCommand);
					}
					else {
						callback.onFailure();
					}
				}
				else {
					callback.onFailure();
				}
			}
		});
		ivHeadCommand.setErrorListener(errorListener);

		encryptedUserIdCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onUserIdAck((Boolean) value);
			}

			public void onUserIdAck(Boolean value) {
				Logger.debug(LOG_TAG, "hashUserId " + ByteUtils.toHexString(userIdHash));
				RequestManager.getInstance().enqueue(encryptedCounterCommand);
			}
		});
		encryptedUserIdCommand.setErrorListener(errorListener);

		encryptedCounterCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onCounterVerify((Integer) value);
			}

			// The device must return the same counter over the encrypted channel as it did in
			// plain. The session is stored only after this round trip succeeds.
			public void onCounterVerify(Integer value) {
				if (!value.equals(userCounter)) {
					Logger.error(LOG_TAG, "userCounter mismatch: " + userCounter + " vs " + value);
					callback.onFailure();
				}
				else {
					userCounter = value;
					Logger.debug(LOG_TAG, "userCounter: " + userCounter);
					Logger.debug(LOG_TAG, "all done");
					RequestManager.getInstance().getUserData().storeSession();
					callback.onSuccess(device);
				}
			}
		});
		encryptedCounterCommand.setErrorListener(errorListener);

		// Starts the chain. Every later step is triggered from a listener.
		RequestManager.getInstance().enqueue(certCommand);
	}

	/**
	 * Reuses a stored session for a device that was already paired. It skips the certificate, key
	 * exchange and signature steps, checks the user id and stored counter, and renews ivHead and
	 * the session seeds.
	 */
	public static void resumePairing(final Context context, final ClimaDevice device, final PairingCallback callback) {
		RequestManager.getInstance().getUserData().init(context);
		// Traffic stays plain until the renewed session reports ready.
		RequestManager.getInstance().setEncryptionEnabled(false);

		RequestManager.getInstance().getUserData().restoreSession(device.getSerialNumber().getBytes(), device.getLocation().getBytes(), device.getType());

		PairingRequest.ErrorListener errorListener = new PairingRequest.ErrorListener() {
			@Override
			public void onError(PairingRequest request, PairingResponse response, Failure error) {
				callback.onFailure();
			}
			@Override
			public void onTimeout(PairingRequest request) {
				callback.onFailure();
			}
		};

		// Hashing the stored location gives the same user id as the Android id hashed during the
		// full pairing.
		final byte[] userIdHash = cryptoHelper.sha256Truncate8(device.getLocation().getBytes());
		ivHead = cryptoHelper.generateRandomBytes();
		Logger.debug(LOG_TAG, "IVHead: " + ByteUtils.toHexString(ivHead));
		ivTail = cryptoHelper.generateSessionSalt();

		final PairingRequest userIdCommand = new BytesPayloadCommand(userIdHash);
		// Sends the stored counter, which the device must echo back.
		final PairingRequest counterCommand = new IntByteCommand(device.getType());
		final PairingRequest sessionRandomCommand = new EchoBytesCommand(ivTail);
		final PairingRequest ivHeadCommand = new BytesPayloadAckCommand(ivHead);

		userIdCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onUserIdAck((Boolean) value);
			}

			public void onUserIdAck(Boolean value) {
				Logger.debug(LOG_TAG, "hashUserId " + ByteUtils.toHexString(userIdHash));
				RequestManager.getInstance().enqueue(counterCommand);
			}
		});
		userIdCommand.setErrorListener(errorListener);

		counterCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onCounter((Integer) value);
			}

			public void onCounter(Integer value) {
				// A counter that differs from the stored type fails the resume.
				if (!value.equals(device.getType())) {
					Logger.error(LOG_TAG, "userCounter mismatch: " + device.getType() + " vs " + value);
					callback.onFailure();
				}
				else {
					userCounter = value;
					Logger.debug(LOG_TAG, "userCounter: " + userCounter);
					RequestManager.getInstance().enqueue(sessionRandomCommand);
				}
			}
		});
		counterCommand.setErrorListener(errorListener);

		sessionRandomCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onRandom((byte[]) value);
			}

			public void onRandom(byte[] rnd) {
				sessionRandom = rnd;
				Logger.debug(LOG_TAG, "rndSessionDevice: " + ByteUtils.toHexString(sessionRandom));
				RequestManager.getInstance().enqueue(ivHeadCommand);
			}
		});
		sessionRandomCommand.setErrorListener(errorListener);

		ivHeadCommand.setResponseListener(new PairingRequest.ResponseListener() {
			@Override
			public void onResponse(Object value) {
				onIvHeadAck((Boolean) value);
			}

			public void onIvHeadAck(Boolean value) {
				// The nonce base is set, the session is restored, and the new seeds are applied,
				// all before isReady is checked. No storeSession follows on this path.
				RequestManager.getInstance().getUserData().setNonceBase(ivHead);
				RequestManager.getInstance().getUserData().restoreSession(device.getSerialNumber().getBytes(), device.getLocation().getBytes(), device.getType());
				RequestManager.getInstance().getUserData().setSeeds(ivTail, sessionRandom);
				if (RequestManager.getInstance().getUserData().isReady()) {
					if (RequestManager.getInstance().setEncryptionEnabled(true)) {
						Logger.debug(LOG_TAG, "all done");
						callback.onSuccess(device);
					}
					else {
						callback.onFailure();
					}
				}
				else {
					callback.onFailure();
				}
			}
		});
		ivHeadCommand.setErrorListener(errorListener);

		RequestManager.getInstance().enqueue(userIdCommand);
	}

	/**
	 * Reports the outcome of either path. onSuccess receives the same device object that was
	 * passed in, and during a full pairing its certificate, location and type have been filled.
	 */
	public static interface PairingCallback {
		void onSuccess(ClimaDevice newDevice);
		void onFailure();
	}
}
