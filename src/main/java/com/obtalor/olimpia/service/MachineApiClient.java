/*
 * Calls the machine's HTTP API through Retrofit and reports results to callbacks supplied by the
 * caller. Each public method builds a MachineApi proxy from getRetrofit and enqueues the call, so
 * it runs asynchronously and the method returns at once. getRetrofit gets the slot, except in
 * registerUser, which passes null. Outcomes are mapped the same way in every method. A transport
 * failure gives the network error text with a null code. A non-2xx status gives a null text with
 * the HTTP code. A success passes the parsed body, or one part of it, to onSuccess. The singleton
 * is created by init; context, used for the error strings, comes from BaseRepository.
 */
package com.obtalor.olimpia.service;

import api.BaseRepository;
import api.ResponseCallback;
import api.SimpleCallback;

import request.MachineRequest;

import responses.ConfigRecords;
import responses.FeatureListResponse;
import responses.FeatureResponse;
import responses.FirmwareResponse;
import responses.MachineResponse;
import responses.NotificationsResponse;

import protocol.FeatureSpec;

import app.bytes.TagParser;

import model.MachineSlot;

import android.content.Context;

import com.obtalor.olimpia.R;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class MachineApiClient extends BaseRepository {

    private static MachineApiClient instance;

    /**
     * Unlike DeviceRepository.getInstance, this does not check init and returns null before init
     * has run.
     */
    public static MachineApiClient getInstance() {
        return instance;
    }

    public static void init(Context ctx) {
        // Each call to init replaces the instance.
        instance = new MachineApiClient(
                ctx.getApplicationContext());
    }

    private MachineApiClient(Context context) {
        super(context);
    }

    /**
     * TagParser turns the id and value into machine id, property id and value. When it gives
     * null, a request error is reported and no call is made.
     */
    public void setFeature(MachineSlot slot, int machineId, FeatureSpec value, final ResponseCallback callback) {

        // A new proxy is created on every call, from the Retrofit that getRetrofit returns for
        // this slot.
        MachineApi service = getRetrofit(slot)
                .create(MachineApi.class);

        MachineRequest machineRequest = TagParser.parseTag(machineId, value);

        if (null == machineRequest) {
            callback.onError(context.getString(R.string.ac_request_error), null);
            return;
        }

        // The three parsed values are sent as the form fields idMachine, idProperty and value of a
        // POST to feature.
        service.updateFeature(
                machineRequest.getMachineId(),
                machineRequest.getPropertyId(),
                machineRequest.getValue()).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                // onFailure runs when no HTTP response arrived, for example with no connection or
                // on a timeout, so there is no status code to pass.
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                // isSuccessful is true for status codes 200 to 299. Only the value field of the
                // FeatureResponse reaches the callback.
                if (response.isSuccessful()) {
                    FeatureResponse featureResponse = (FeatureResponse) response.body();
                    callback.onSuccess(featureResponse.value);
                } else {
                    // A null text with the status code lets the caller tell an HTTP error, such as
                    // 404, from a network failure, which carries a text and no code.
                    callback.onError(null, response.code());
                }
            }
        });
    }

    /**
     * The arguments map in order to the form fields username, uid, grantFile, certificate, pin,
     * name and model.
     */
    public void registerUser(
            String username,
            String uid,
            String grantFile,
            String certificate,
            String pin,
            String name,
            int model,
            final ResponseCallback callback) {

        // A null certificate is reported with the network error text and no request is sent.
        if (null == certificate) {
            // The text matches the one used for transport failures, so a caller cannot tell this
            // case from a network failure.
            callback.onError(context.getString(R.string.ac_network_error), null);
            return;
        }

        // Unlike every other call here, getRetrofit receives null instead of a slot.
        getRetrofit(null)
        .create(MachineApi.class)
        .registerUser(
                username,
                uid,
                grantFile,
                certificate,
                pin,
                name,
                model).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    ConfigRecords records = (ConfigRecords) response.body();

                    // The user record from the body is turned into a MachineSlot, and the callback
                    // receives that slot instead of the raw records.
                    MachineSlot slot = MachineSlot.fromRecord(
                            records.getUser());

                    callback.onSuccess(slot);
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    public void getFirmware(MachineSlot slot, final ResponseCallback callback) {

        // A GET to firmware with no parameters; the callback gets only the firmware field.
        getRetrofit(slot)
        .create(MachineApi.class)
        .getFirmware().enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    FirmwareResponse firmwareResponse = (FirmwareResponse) response.body();
                    callback.onSuccess(firmwareResponse.firmware);
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    /**
     * machineId fills the {id} path segment of machine/{id}.
     */
    public void getMachine(MachineSlot slot, int machineId, final ResponseCallback callback) {

        getRetrofit(slot)
        .create(MachineApi.class)
        .getMachine(machineId).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    MachineResponse machineResponse = (MachineResponse) response.body();
                    // Passes the machine field, not the whole MachineResponse.
                    callback.onSuccess(machineResponse.machine);
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    public void getMachineState(MachineSlot slot, int id, final ResponseCallback callback) {

        getRetrofit(slot)
        .create(MachineApi.class)
        .getMachineState(id).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    FeatureListResponse listResponse =
                            (FeatureListResponse) response.body();

                    // The result is read through getState().getData(), unlike the feature reads,
                    // which use getFeatures().getData().
                    callback.onSuccess(listResponse.getState().getData());
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    /**
     * machineId is sent as the idMachine query.
     */
    public void getMaxFeature(MachineSlot slot, int machineId, final ResponseCallback callback) {

        getRetrofit(slot)
        .create(MachineApi.class)
        .getMaxFeature(machineId).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    FeatureListResponse listResponse = (FeatureListResponse) response.body();
                    // For the max feature call, machineId 12 requests feature/max?idMachine=12.
                    callback.onSuccess(listResponse.getFeatures().getData());
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    /**
     * machineId is sent as idMachine.
     */
    public void getMinFeature(MachineSlot slot, int machineId, int mode, final ResponseCallback callback) {

        // Both machineId and mode are query parameters: machineId 12 with mode 2 requests
        // feature/min?idMachine=12&mode=2.
        getRetrofit(slot)
        .create(MachineApi.class)
        .getMinFeature(machineId, mode).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    FeatureListResponse listResponse = (FeatureListResponse) response.body();
                    callback.onSuccess(listResponse.getFeatures().getData());
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    public void getNotifications(MachineSlot slot, List devices, int page, final ResponseCallback callback) {

        getRetrofit(slot)
        .create(MachineApi.class)
        .getNotifications(devices, page).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    // The whole NotificationsResponse is passed on, not a single field as in the
                    // other getters.
                    callback.onSuccess(
                            (NotificationsResponse) response.body());
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    /**
     * machineId is sent as idMachine; the callback gets the features data.
     */
    public void getRoomTemperature(MachineSlot slot, int machineId, final ResponseCallback callback) {

        getRetrofit(slot)
        .create(MachineApi.class)
        .getRoomTemperature(machineId).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    FeatureListResponse listResponse = (FeatureListResponse) response.body();
                    callback.onSuccess(listResponse.getFeatures().getData());
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    /**
     * machineId is sent as idMachine; the callback gets the features data.
     */
    public void getScheduler(MachineSlot slot, int machineId, final ResponseCallback callback) {

        getRetrofit(slot)
        .create(MachineApi.class)
        .getScheduler(machineId).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    FeatureListResponse listResponse = (FeatureListResponse) response.body();
                    callback.onSuccess(listResponse.getFeatures().getData());
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    public void setMachineName(MachineSlot slot, String name, final SimpleCallback callback) {

        getRetrofit(slot)
        .create(MachineApi.class)
        .setName(name).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, Throwable t) {
                callback.onError(context.getString(R.string.ac_network_error), null);
            }

            @Override
            public void onResponse(Call call, Response response) {

                if (response.isSuccessful()) {
                    // The ResponseBody is not read; any 2xx status counts as success, and
                    // onSuccess gets no value.
                    callback.onSuccess();
                } else {
                    callback.onError(null, response.code());
                }
            }
        });
    }

    /**
     * Package-private. Retrofit's create implements it at run time, resolving each relative path
     * against the base URL of the Retrofit that getRetrofit returns.
     */
    interface MachineApi {

        /**
         * FormUrlEncoded sends the Field values as an application/x-www-form-urlencoded body;
         * Retrofit leaves a Field out of the body when its value is null.
         */
        @FormUrlEncoded
        @POST("feature")
        Call<FeatureResponse> updateFeature(@Field("idMachine") int machineId,
                                @Field("idProperty") int property,
                                @Field("value") String value);

        @FormUrlEncoded
        @POST("user")
        Call<ConfigRecords> registerUser(@Field("username") String username,
                              @Field("uid") String uid,
                              @Field("grantFile") String grantFile,
                              @Field("certificate") String certificate,
                              @Field("pin") String pin,
                              @Field("name") String name,
                              @Field("model") int model);

        /**
         * A Query parameter whose value is a List is repeated once per element, and an empty list
         * adds no idMachine[] parameter.
         */
        @GET("notification")
        Call<NotificationsResponse> getNotifications(@Query("idMachine[]") List<Integer> devices, @Query("CM_PAGE") int page);

        @GET("firmware")
        Call<FirmwareResponse> getFirmware();

        /**
         * The id replaces {id} in the path, so 15 becomes machine/15.
         */
        @GET("machine/{id}")
        Call<MachineResponse> getMachine(@Path("id") int id);

        @GET("machine/{id}/state")
        Call<FeatureListResponse> getMachineState(@Path("id") int id);

        /**
         * Of the feature reads, only this one sends a mode besides idMachine.
         */
        @GET("feature/min")
        Call<FeatureListResponse> getMinFeature(@Query("idMachine") int id,
                                    @Query("mode") int mode);

        @GET("feature/max")
        Call<FeatureListResponse> getMaxFeature(@Query("idMachine") int id);

        @GET("feature/roomtemperature")
        Call<FeatureListResponse> getRoomTemperature(@Query("idMachine") int id);

        @GET("feature/scheduler")
        Call<FeatureListResponse> getScheduler(@Query("idMachine") int id);

        @FormUrlEncoded
        @POST("machine/name")
        Call<ResponseBody> setName(@Field("name") String name);

    }
}
