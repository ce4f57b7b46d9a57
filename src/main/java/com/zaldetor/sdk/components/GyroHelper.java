package com.zaldetor.sdk.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.zaldetor.sdk.listeners.OnHeadingChangedListner;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Integrates gyroscope rates into a rotation and blends it toward a rotation built from gravity.
 * It reports the heading in whole degrees.
 */
public class GyroHelper {
	protected SensorManager sensorManager;
	protected Sensor gyroSensor;
	protected Sensor gravitySensor;

	OnHeadingChangedListner mHeadingListener;
	
	protected static final double RAD_TO_DEG = 180.0 / Math.PI;
	protected static final double DEG_TO_RAD = Math.PI / 180.0;

	public boolean start(Context ctx, double initialWorldAzimuth, OnHeadingChangedListner headingListener) {
		phoneInitialWorldAzimuth = initialWorldAzimuth;
		mHeadingListener = headingListener;
		// With initialized false, the next gravity event seeds the rotation. With lastGyroTime at
		// 0, the first gyro event only sets the time base.
		initialized = false;
		lastGyroTime = 0;
		return initSensing(ctx);
	}

	protected void startGyro() {
		sensorManager.registerListener(gyroSensorEventListener, gyroSensor,SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopGyro() {
		Log.e("TAG", "stop gyro");
		sensorManager.unregisterListener(gyroSensorEventListener);
		sensorManager.unregisterListener(gravitySensorEventListener);
		// initialized stays true here; only a new call to start resets it.
		mHeadingListener = null;
	}

	protected boolean initSensing(Context ctx) {
		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
				
		gyroSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		// Gyro is registered first. If the gravity registration then fails, the gyro is
		// unregistered again, so false never leaves one listener active.
		boolean status = sensorManager.registerListener(
				gyroSensorEventListener, gyroSensor,
				SensorManager.SENSOR_DELAY_GAME);
		if (!status)
			return status;
		gravitySensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_GRAVITY);
		status = sensorManager.registerListener(
				gravitySensorEventListener, gravitySensor,
				SensorManager.SENSOR_DELAY_GAME);
		if (!status)
			sensorManager.unregisterListener(gyroSensorEventListener);

		return status;
	}

	// static vectors
	protected static final Vector3d X_AXIS = new Vector3d(1, 0, 0);
	protected static final Vector3d Y_AXIS = new Vector3d(0, 1, 0);
	protected static final Vector3d Y_AXIS_DOWN = new Vector3d(0, -1, 0);
	protected static final Vector3d Z_AXIS = new Vector3d(0, 0, 1);

	/**
	 * Scratch objects are reused by every helper call, so each result must be used before the next
	 * call.
	 */
	private AxisAngle4d utilAxisRot = new AxisAngle4d();
	private Matrix3d utilRotMatrix = new Matrix3d();

	protected void matrixPrependRotation(Matrix3d matrix, Vector3d axis,
			double angle_deg) {
		// matrix = matrix * rotation
		utilAxisRot.set(axis, angle_deg * DEG_TO_RAD);
		utilRotMatrix.setIdentity();
		utilRotMatrix.set(utilAxisRot);
        // Post-multiplying applies the rotation in the matrix's own local frame.
        matrix.mul(utilRotMatrix);
	}

	protected void matrixAppendRotation(Matrix3d matrix, Vector3d axis,
			double angle_deg) {
		// matrix = rotation * matrix
		utilAxisRot.set(axis, angle_deg * DEG_TO_RAD);
		utilRotMatrix.setIdentity();
		utilRotMatrix.set(utilAxisRot);
		// Pre-multiplying applies the rotation about world axes, after the existing rotation.
		matrix.mul(utilRotMatrix, matrix);
	}

	protected void quaternionSetFromMatrix(Quat4d quat, Matrix3d matrix) {
		utilAxisRot.set(matrix);
		quat.set(utilAxisRot);
	}

	protected double phoneInitialWorldAzimuth = 90.0;
	protected Matrix3d phoneIntegratedRotation;
	protected final double P_FLAT_ANGLE_THRESHOLD = 15.0;
	protected final double P_VERTICAL_ANGLE_THRESHOLD = 75.0;
	private Vector3d rpwaUtilVector = new Vector3d();
	private Vector3d rpwaUtilVector2 = new Vector3d();

	protected double readPhoneWorldAzimuth() {
		/**
		 * Blends the azimuth of the phone's forward vector and of its up
		 * vector by the phone's pitch: at or below P_FLAT_ANGLE_THRESHOLD
		 * only the up vector counts, at or above P_VERTICAL_ANGLE_THRESHOLD
		 * only the forward vector, linearly in between.
		 * 
		 * When the two azimuths lie more than 180 deg apart, both are shifted
		 * by 180 deg before blending and the shift is subtracted afterwards,
		 * so the blend does not run across the 0/360 wrap.
		 */

		if (phoneIntegratedRotation == null)
			return Double.NaN; // not initialized yet

		// vector pointing to the top of the phone
		Vector3d phoneUpVector = rpwaUtilVector;
		phoneUpVector.set(Y_AXIS);
		phoneIntegratedRotation.transform(phoneUpVector);

		// forward vector of the phone
		Vector3d phoneForwardVector = rpwaUtilVector2;
		phoneForwardVector.set(Z_AXIS);
		phoneIntegratedRotation.transform(phoneForwardVector);
		// compare the forward vector to the absolute down vector to tell how
		// vertical we are
		// 0 = straight down
		// 90 = abs horizontal
		// 180 = straight up
		double phonePitch = phoneForwardVector.angle(Y_AXIS_DOWN) * RAD_TO_DEG;
		// At a pitch of 45 the ratio is (45-15)/(75-15) = 0.5. Below 15 it clamps to 0 and above
		// 75 to 1.
		double phoneFlatnessRatio = Math.max(0.0, Math.min(1.0,
				(phonePitch - P_FLAT_ANGLE_THRESHOLD)
						/ (P_VERTICAL_ANGLE_THRESHOLD - P_FLAT_ANGLE_THRESHOLD)));

		double forwardVectorAzimuthSrc = calcVectorWorldAzimuth(phoneForwardVector);
		double upVectorAzimuthSrc = calcVectorWorldAzimuth(phoneUpVector);
		double outputFakeDeviationAngle = 0.0; // shift applied to both
												// azimuths, subtracted again
												// from the result
		if (Math.abs(forwardVectorAzimuthSrc - upVectorAzimuthSrc) > 180.0) {
			// shift both azimuths so they no longer straddle the 0/360 wrap
			outputFakeDeviationAngle = 180.0;
			// Forward 350 and up 10 shift to 170 and 190. Blended at 0.5 they give 180, minus 180
			// gives 0 rather than the wrong 180.
			forwardVectorAzimuthSrc = (forwardVectorAzimuthSrc + outputFakeDeviationAngle) % 360.0;
			upVectorAzimuthSrc = (upVectorAzimuthSrc + outputFakeDeviationAngle) % 360.0;
		}
		double phoneWorldAzimuth = phoneFlatnessRatio * forwardVectorAzimuthSrc
				+ (1.0 - phoneFlatnessRatio) * upVectorAzimuthSrc
				- outputFakeDeviationAngle;

		// bring negative results back into the 0:360 range
		if (phoneWorldAzimuth < 0.0)
			phoneWorldAzimuth += 360.0;

		return phoneWorldAzimuth;
	}

	protected double calcVectorWorldAzimuth(Vector3d v) {
		// atan2 yields -180 : 180; shift by 90 deg and flip the direction
		// to get a compass-like heading
		double azimuth = Math.atan2(v.z, v.x);
		azimuth = azimuth * RAD_TO_DEG; // rads to degrees
		azimuth = azimuth - 90.0; //
		azimuth *= -1.0; // flip the inner atans direction
		// The result lies in [0, 360): +z gives 0, +x gives 90 and -x gives 270.
		if (azimuth < 0.0)
			azimuth += 360.0;

		return azimuth;
	}

	private Vector3d goUtilVector = new Vector3d();
	private Vector3d goUtilVector2 = new Vector3d();
	private Vector3d goUtilVector3 = new Vector3d();
	private Vector3d goUtilVector4 = new Vector3d();
	protected final double GRAV_RESET_GIMBAL_PITCH_L = 52.0;

	protected Boolean resetRotationFromGravitySensorReading(
			Matrix3d targetRotation, double gvx, double gvy, double gvz) {
		// scan the gravity vector input (z flipped)
		Vector3d gVector = goUtilVector;
		gVector.x = gvx;
		gVector.y = gvy;
		gVector.z = -gvz;
		// Only an exact zero vector is rejected; target rotation is left unchanged in that case.
		if (gVector.length() == 0)
			return false; // no usable gravity reading
		gVector.normalize();
		gVector.negate();

		// axis of rotation between the gravity vector and Y_AXIS_DOWN
		Vector3d gAxis = goUtilVector2;
		gAxis.cross(gVector, Y_AXIS_DOWN);
		if (gAxis.length() == 0)
			gAxis.set(X_AXIS); // gravity along the Y axis: any axis across it will do
		gAxis.normalize();

		double gAngle = RAD_TO_DEG * Y_AXIS_DOWN.angle(gVector);

		// set target rotation from the gravity vector
		targetRotation.setIdentity();
		matrixAppendRotation(targetRotation, gAxis, gAngle);

		// near vertical pitch: use a different reference vector for the yaw
		Boolean isNearVertical = Math
				.abs(calcRotationFwdPitch(targetRotation)) > GRAV_RESET_GIMBAL_PITCH_L;

		// gAxis is reused as the axis for the yaw turn about world Y.
		gAxis.set(Y_AXIS);
		Vector3d vecToCalcAngle = goUtilVector3;
		if (isNearVertical) {
			// use the up vector of the phone
			vecToCalcAngle.set(Y_AXIS);
		} else {
			// use the forward vector of the phone
			vecToCalcAngle.set(Z_AXIS);
		}
		targetRotation.transform(vecToCalcAngle);
		// yaw angle of the reference vector around Y
		gAngle = -90.0
				+ Math.atan2(vecToCalcAngle.z, vecToCalcAngle.x) * RAD_TO_DEG;
		// now align itself
		matrixAppendRotation(targetRotation, gAxis, gAngle);

		return true;
	}

	protected Boolean resetRotationFromGravitySensorReading(
			Matrix3d targetRotation, double gvx, double gvy, double gvz,
			Matrix3d yawSyncSourceRotation) {
		// The tilt comes from gravity and the heading comes from yawSyncSourceRotation. A zero
		// gravity vector leaves the target untouched and returns false.
		if (!resetRotationFromGravitySensorReading(targetRotation, gvx, gvy,
				gvz))
			return false;

		// now sync the yaw to the one of yawSyncSourceRotation, using the
		// same reference vector choice as above

		Boolean isNearVertical = Math.abs(calcRotationFwdPitch(targetRotation)) > GRAV_RESET_GIMBAL_PITCH_L;

		Vector3d vecToCalcAngle = goUtilVector3;
		if (isNearVertical) {
			// use the up vector of the phone
			vecToCalcAngle.set(Y_AXIS);
		} else {
			// use the forward vector of the phone
			vecToCalcAngle.set(Z_AXIS);
		}
		yawSyncSourceRotation.transform(vecToCalcAngle);

		// yaw angle of the reference vector in the source rotation
		double gAngle = -90.0
				+ Math.atan2(vecToCalcAngle.z, vecToCalcAngle.x) * RAD_TO_DEG;

		// rotate around global Y
		Vector3d gAxis = goUtilVector2;
		gAxis.set(Y_AXIS);
		matrixAppendRotation(targetRotation, gAxis, -gAngle);

		return true;
	}

	protected double calcRotationFwdPitch(Matrix3d rotation) {
		// calc current view Pitch from rotation matrix
		Vector3d fwdVector = goUtilVector4;
		// set to default fwd vector
		fwdVector.set(Z_AXIS);
		rotation.transform(fwdVector);
		double pitch = fwdVector.angle(Y_AXIS); // up-down 0-180: 0==up
		// The angle to up is 0..180, so the pitch is -90 when forward points up, 0 when level and
		// 90 when it points down.
		pitch = pitch * RAD_TO_DEG - 90.0;
		return pitch;
	}

	// -------------- integration ---------------------
	protected SensorEventListener gravitySensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent ev) {
			Log.v("sensor_evt", "gravity onSensorChanged called");
			// called when grav-sensor changed (heartbeat)
			if (initialized)
				receiveIntegrationGravityEvent(ev);
			else
				receiveInitializationGravityEvent(ev);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.v("sensor_evt", "gravity onAccuracyChanged");
		}
	};
	protected SensorEventListener gyroSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent ev) {
			Log.v("sensor_evt", "gyro onSensorChanged called");
			// called when gyro-data arrived
			if (initialized)
				receiveIntegrationGyroEvent(ev);

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.v("sensor_evt", "gyro onAccuracyChanged");
		}

	};

	boolean initialized;

	protected void receiveInitializationGravityEvent(SensorEvent gravityEvent) {
		// init rotation from gravity sensor
		// we will store this so we can also start integration with this

		// normal start from grav sensor LOGIC
		Matrix3d phoneRotationByGravity = new Matrix3d();
		Boolean rotByGravResetSuccess = resetRotationFromGravitySensorReading(
				phoneRotationByGravity, gravityEvent.values[0], gravityEvent.values[1], gravityEvent.values[2]);
		// initialized stays false, so the next gravity event retries.
		if (!rotByGravResetSuccess)
			return; // no usable gravity reading yet

		// gravity reading appears to be okay
		phoneIntegratedRotation = phoneRotationByGravity;
		// apply the initial azimuth around Y
		matrixAppendRotation(phoneIntegratedRotation, Y_AXIS,
				phoneInitialWorldAzimuth);
		startGravGyroIntegration(gravityEvent.values[0],
				gravityEvent.values[1],  gravityEvent.values[2]);
	}

	// factor on dt for blending towards the gravity-based rotation
	protected final double SLERP_DT_MOD = 2.0 * 2.15;

	protected double lastGravEvtX, lastGravEvtY, lastGravEvtZ;

	private long lastGyroTime;
	protected Matrix3d phoneRotByGrav;

	protected void startGravGyroIntegration(double startGravVecX,
			double startGravVecY, double startGravVecZ) {
		// The clone keeps the gravity target and the integrated rotation as separate matrices,
		// since both are modified in place later.
		phoneRotByGrav = (Matrix3d) phoneIntegratedRotation.clone();
		lastGravEvtX = startGravVecX;
		lastGravEvtY = startGravVecY;
		lastGravEvtZ = startGravVecZ;
		initialized = true;
	}

	protected void receiveIntegrationGravityEvent(SensorEvent gravityEvent) {
		// we cache this for gyro event handler
		lastGravEvtX = gravityEvent.values[0];
		lastGravEvtY = gravityEvent.values[1];
		lastGravEvtZ = gravityEvent.values[2];

	}

	// spare objects
	private Quat4d integrUtilQuatA = new Quat4d();
	private Quat4d integrUtilQuatB = new Quat4d();
	private Quat4d integrUtilQuatC = new Quat4d();
	private Vector3d localGyroXAxis = new Vector3d();
	private Vector3d localGyroYAxis = new Vector3d();
	private Vector3d localGyroZAxis = new Vector3d();

	protected void receiveIntegrationGyroEvent(SensorEvent gyroEvent) {
		// called when gyro-data arrived
		long now = gyroEvent.timestamp;
		// lastGyroTime 0 marks "no previous sample". The first event only stores its timestamp.
		if (lastGyroTime == 0) {
			// init
			lastGyroTime = now;
			return;
		}
		// Timestamps are nanoseconds: 20,000,000 ns gives dt = 0.02 s.
		double dt = (now - lastGyroTime) / 1000000000.0; // dt is in seconds!

		// rotate around the phone's local axes
		phoneIntegratedRotation.transform(X_AXIS, localGyroXAxis);
		phoneIntegratedRotation.transform(Y_AXIS, localGyroYAxis);
		phoneIntegratedRotation.transform(Z_AXIS, localGyroZAxis);

		matrixAppendRotation(phoneIntegratedRotation, localGyroXAxis, -gyroEvent.values[0]* dt * RAD_TO_DEG);
		matrixAppendRotation(phoneIntegratedRotation, localGyroYAxis, -gyroEvent.values[1]* dt * RAD_TO_DEG);
		matrixAppendRotation(phoneIntegratedRotation, localGyroZAxis, gyroEvent.values[2]* dt * RAD_TO_DEG);

		// The gravity target is rebuilt each step with its yaw copied from the integrated
		// rotation, so the blend pulls tilt toward gravity without pulling the heading.
		resetRotationFromGravitySensorReading(phoneRotByGrav, lastGravEvtX,
				lastGravEvtY, lastGravEvtZ, phoneIntegratedRotation);

		// gradually SLERP it into a best averaged position
		double slerpT = Math.min(
				Math.max(0.0, SLERP_DT_MOD * dt), 1.0);

		// The blend weight is 4.3 * dt: dt 0.02 s gives 0.086. A dt of about 0.233 s or more snaps
		// fully to the gravity rotation.
		quaternionSetFromMatrix(integrUtilQuatA, phoneIntegratedRotation);
		quaternionSetFromMatrix(integrUtilQuatB, phoneRotByGrav);
		integrUtilQuatC.interpolate(integrUtilQuatA, integrUtilQuatB, slerpT);
		
		phoneIntegratedRotation.set(integrUtilQuatC);


		// The time base advances only after a full integration step.
		lastGyroTime = now;

		double phoneWorldAzimuth = readPhoneWorldAzimuth();
		if (mHeadingListener != null) {
			// The cast truncates, so 359.9 is reported as 359.
			mHeadingListener.onHeadingChanged((int) phoneWorldAzimuth);
		}
	}

}
