package com.obnoto.windowsattclockagent.networking;

import com.digitalpersona.uareu.Fmd;
import com.obnoto.windowsattclockagent.errors.HasErrorCode;
import com.obnoto.windowsattclockagent.fingerprint.FingerjetEnroller;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintDeviceHub;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintGallery;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintReaderDriver;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintReaderDriverHub;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintScanResult;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintScanResultPool;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintUtils;
import com.obnoto.windowsattclockagent.fingerprint.Uru4500FingerjetDriver;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST API under "/api": application lifecycle, devices and their drivers, enrollment, scan
 * results and the gallery. Scanning itself runs over the WebSocket. Failures answer with the same
 * error data as the WebSocket, {message, code?}: 400 for a bad request, 500 otherwise.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class RestApiEndpoint
{
	private static final Logger LOGGER = LoggerFactory.getLogger(RestApiEndpoint.class);

	/**
	 * A client starting or stopping owns no drivers, enrollments or scans any more, so both
	 * release whatever is left.
	 */
	@POST
	@Path("lifecycle")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response lifecycle(ApplicationLifecycleRequestEntity request)
	{
		return respond(() -> {
			if (request == null || request.getType() == null)
			{
				throw new IllegalArgumentException("Lifecycle event has no type");
			}
			LOGGER.info("Application lifecycle event: " + request.getType().getId());
			FingerjetEnroller.disposeAll();
			FingerprintReaderDriverHub.get().disposeAll();
			FingerprintScanResultPool.get().clear();
			return null;
		});
	}

	@GET
	@Path("devices")
	public Response getDevices()
	{
		return respond(() -> FingerprintDeviceHub.get().getDevices().stream()
			.map(FingerprintDeviceResponseEntity::new)
			.toList());
	}

	/**
	 * Creates the device's driver and sets it up; a driver that fails its setup is disposed again.
	 */
	@POST
	@Path("devices/{deviceId}/driver")
	public Response createDriver(@PathParam("deviceId") String deviceId)
	{
		return respond(() -> {
			FingerprintReaderDriverHub driverHub = FingerprintReaderDriverHub.get();
			driverHub.create(deviceId);
			FingerprintReaderDriver driver = driverHub.find(deviceId).orElseThrow();
			try
			{
				driver.setup();
			}
			catch (Exception ex)
			{
				driverHub.dispose(deviceId);
				throw ex;
			}
			return new FingerprintDeviceResponseEntity(driver.getDevice());
		});
	}

	@DELETE
	@Path("devices/{deviceId}/driver")
	public Response disposeDriver(@PathParam("deviceId") String deviceId)
	{
		return respond(() -> {
			if (!FingerprintReaderDriverHub.get().dispose(deviceId))
			{
				throw new NoSuchElementException("Driver for device ID '" + deviceId + "' not found");
			}
			return null;
		});
	}

	@GET
	@Path("scanResults/{scanResultId}")
	public Response getScanResult(@PathParam("scanResultId") String scanResultId)
	{
		return respond(() -> {
			FingerprintScanResult scanResult = FingerprintScanResultPool.get().require(scanResultId);
			Map<String, Object> entity = new LinkedHashMap<>();
			entity.put("id", scanResult.getId());
			entity.put("timestamp", scanResult.getTimestamp());
			entity.put("imageWidth", scanResult.getImageWidth());
			entity.put("imageHeight", scanResult.getImageHeight());
			if (scanResult instanceof Uru4500FingerjetDriver.Uru4500ProprietaryScanResult uruScanResult)
			{
				entity.put("nfiqScore", uruScanResult.isNfiqScoreSet() ? uruScanResult.getNfiqScore() : null);
				// null when the gallery knows no matching fingerprint
				entity.put("identifiedFingerprint", uruScanResult.getIdentifiedFingerprint());
			}
			return entity;
		});
	}

	@POST
	@Path("enrollments")
	public Response createEnrollment()
	{
		return respond(() -> Map.of("id", FingerjetEnroller.create().getId()));
	}

	/**
	 * Feeds one scan result (its ID as the plain text body) to the enrollment.
	 */
	@POST
	@Path("enrollments/{enrollmentId}/scanResults")
	@Consumes(MediaType.TEXT_PLAIN)
	public Response addEnrollmentScanResult(@PathParam("enrollmentId") String enrollmentId, String scanResultId)
	{
		return respond(() -> {
			FingerjetEnroller enroller = FingerjetEnroller.require(enrollmentId);
			// An unknown scan would end the enrollment inside the engine, so it is refused here
			FingerprintScanResultPool.get().require(scanResultId.trim());
			FingerjetEnroller.EnrollResult result = enroller.enrollFingerprint(scanResultId.trim());
			if (result.isFinished())
			{
				return EnrollAddScanResultResponseEntity.finished(
					FingerprintUtils.fmdToFingerprintId(result.getFmd()), Fmd.Format.ISO_19794_2_2005.name());
			}
			return EnrollAddScanResultResponseEntity.needsAnother();
		});
	}

	@DELETE
	@Path("enrollments/{enrollmentId}")
	public Response disposeEnrollment(@PathParam("enrollmentId") String enrollmentId)
	{
		return respond(() -> {
			FingerjetEnroller.dispose(enrollmentId);
			return null;
		});
	}

	/**
	 * Replaces the gallery with the given fingerprint IDs.
	 */
	@PUT
	@Path("gallery")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setGallery(List<String> fingerprints)
	{
		return respond(() -> {
			if (fingerprints == null)
			{
				throw new IllegalArgumentException("No fingerprints given");
			}
			FingerprintGallery.get().set(fingerprints);
			return null;
		});
	}

	/**
	 * The gallery calls below take one fingerprint ID as the plain text body and answer whether the
	 * gallery changed.
	 */
	@POST
	@Path("gallery/add")
	@Consumes(MediaType.TEXT_PLAIN)
	public Response addToGallery(String fingerprint)
	{
		return respond(() -> FingerprintGallery.get().addFingerprint(fingerprint.trim()));
	}

	@POST
	@Path("gallery/remove")
	@Consumes(MediaType.TEXT_PLAIN)
	public Response removeFromGallery(String fingerprint)
	{
		return respond(() -> FingerprintGallery.get().removeFingerprint(fingerprint.trim()));
	}

	@POST
	@Path("gallery/removeMatching")
	@Consumes(MediaType.TEXT_PLAIN)
	public Response removeMatchingFromGallery(String fingerprint)
	{
		return respond(() -> FingerprintGallery.get().removeMatchingFingerprints(fingerprint.trim()));
	}

	@DELETE
	@Path("gallery")
	public Response clearGallery()
	{
		return respond(() -> FingerprintGallery.get().clear());
	}

	private static Response respond(Callable<Object> action)
	{
		try
		{
			Object entity = action.call();
			return entity == null ? Response.noContent().build() : Response.ok(entity).build();
		}
		catch (Exception ex)
		{
			LOGGER.error("REST request failed", ex);
			boolean badRequest = ex instanceof IllegalArgumentException || ex instanceof IllegalStateException
				|| ex instanceof NoSuchElementException || ex instanceof NullPointerException;
			Map<String, Object> errorData = new HashMap<>();
			errorData.put("message", ex.getMessage());
			if (ex instanceof HasErrorCode hasErrorCode)
			{
				errorData.put("code", hasErrorCode.getErrorCode());
			}
			else if (ex instanceof Uru4500FingerjetDriver.Uru4500FingerjetDriverException driverException)
			{
				errorData.put("code", driverException.getCode());
			}
			return Response.status(badRequest ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR)
				.type(MediaType.APPLICATION_JSON)
				.entity(errorData)
				.build();
		}
	}
}
