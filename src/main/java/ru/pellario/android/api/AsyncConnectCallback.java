/*
 * Runs one JSON request/response exchange over an AsyncSocket once the connection completes. It
 * installs callbacks that collect every incoming byte, then writes the request that a subclass
 * builds in getRequest. When the stream ends, the bytes are decoded as UTF-8, parsed and routed by
 * their Status field: success goes to onCompleted, after onPrepare runs as a VAPIServer task if
 * needPrepare returns true, and any other status goes to onError plus an error broadcast. Results
 * go through a Handler when the object was built on the main thread, otherwise through
 * VAPIServer.fireCallback.
 */
package ru.pellario.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import ru.pellario.android.VApplication;
import ru.pellario.android.VUtils;

public abstract class AsyncConnectCallback implements ConnectCallback {
	private Context context = null;
	/**
	 * Null unless constructed on the main thread; every call* method checks it to choose the
	 * delivery route.
	 */
	private Handler handler;

	/**
	 * Set by cancel() and by the first callError; checked before posting a result and again when a
	 * posted onCompleted runs.
	 */
	private boolean cancelled = false;
	/**
	 * Accumulates the whole response; it is created per connection and read only once the end
	 * callback fires.
	 */
	private ByteArrayOutputStream stream;

	public AsyncConnectCallback(Context context) {
		this.context = context;
		handler = defineHandler();
	}

	public Context getContext() {
		return context;
	}

	// Callbacks are posted to the main thread only when created on it
	private Handler defineHandler() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return new Handler();
		}

		Log.e("AsyncConnectCallback", "handler == null");

		return null;
	}

	@Override
	public void onConnectCompleted(Exception ex, AsyncSocket socket) {

		// A connection failure reports an error and returns before any callback is installed or
		// any request is written.
		if (ex != null) {
			ex.printStackTrace();
			callError("Не удалось подключиться");
			return;
		}

		if (socket == null) {
			callError("Ошибка подключения");
			return;
		}

		stream = new ByteArrayOutputStream();
		// The data, end and close callbacks are installed before the request is written, so no
		// reply can arrive unhandled.
		socket.setDataCallback(new DataCallback() {

			@Override
			public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
				emitter.pause();
				byte[] buffer = byteBufferList.getAllByteArray();
				try {
					stream.write(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				emitter.resume();
			}
		});

		socket.setEndCallback(new CompletedCallback() {

			@Override
			public void onCompleted(Exception ex) {

				if (ex != null) {
					ex.printStackTrace();
					callError("Ошибка загрузки данных");
					return;
				}

				byte[] data = stream.toByteArray();
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The RuntimeException catch also covers malformed JSON, a body that is not an
				// object, and a missing Status field; each of these ends as a load error.
				try {
					String result = new String(data, "UTF-8");
					prepareData(result);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callError("Ошибка загрузки данных");
				} catch (RuntimeException e) {
					e.printStackTrace();
					callError("Ошибка загрузки данных");
				}
			}
		});

		socket.setClosedCallback(new CompletedCallback() {

			@Override
			public void onCompleted(Exception ex) {
				Log.v("AsyncConnectCallback", "setClosedCallback");

				if (ex != null) {
					ex.printStackTrace();
				}

				// Runs on every close regardless of cancelled, so onClose is still delivered after
				// an error or cancel().
				callClose();
			}
		});

		JsonObject request = getRequest();

		Log.v("AsyncConnectCallback", "getRequest " + request.toString());

		try {
			Util.writeAll(socket, VUtils.jsonToBytes(request), null);
		} catch (Exception e) {
			e.printStackTrace();

			// If the request cannot be written, the socket is closed and the subclass gets onClose
			// rather than onError.
			socket.close();
			callClose();
		}

	}

	public abstract JsonObject getRequest();

	/**
	 * Fixed platform identifier; as a public non-final method it can be overridden.
	 */
	public String getPlatform() {
		return "1";
	}

	public String getAuthId() {
		
		return VApplication.getAuthId(context);
	}

	private void prepareData(String result) {

		// An empty body counts as an error only for subclasses whose needResult returns true;
		// otherwise nothing is delivered.
		if (TextUtils.isEmpty(result)) {
			if (needResult()) {
				callError("Не удалось подключиться");
			}
			return;
		}

		JsonObject json = new JsonParser().parse(result).getAsJsonObject();

		if (json.get("Request") != null) {
			Log.v("AsyncConnectCallback", "setEndCallback " + json.get("Request").getAsString());
		} else {
			Log.v("AsyncConnectCallback", "setEndCallback");
		}

		// Status 0 means success; any other value is mapped to a message by the switch below.
		int code = json.get("Status").getAsInt();

		if (code == 0) {

			// With needPrepare true, onPrepare runs inside a PrepareTask handed to
			// VAPIServer.asyncExecute, and delivery follows from that task.
			if (needPrepare()) {
				VAPIServer.getInstance().asyncExecute(new PrepareTask(json));
			} else {
				callCompleted(json);
			}

		} else {
			String error = null;
			switch (code) {
			case 1:
				error = "Неизвестная ошибка";
				break;
			case 2:
				error = "Ошибка аутентификации";
				break;
			case 3:
				error = "Неизвестный запрос";
				break;
			case 4:
				error = "Переданы неверные параметры, ошибка парсинга параметров";
				break;
			case 5:
				error = "Передан неверный идентификатор";
				break;
			case 6:
				error = "Ошибка обращения к базе";
				break;
			case 7:
				error = "Ошибка регистрации. не корректный логин";
				break;
			case 8:
				error = "Ошибка регистрации: не корректный e-mail";
				break;
			case 9:
				error = "Ошибка регистрации: Не корректный пароль";
				break;
			case 10:
				error = "Ошибка регистрации: пароли не совпадают. Для совместимости с сайтом";
				break;
			case 11:
				error = "Ошибка регистрации: не корректный ник";
				break;
			case 12:
				error = "Ошибка регистрации: не корректный город";
				break;
			case 13:
				error = "Ошибка регистрации: не заполнено какое то из полей";
				break;
			case 14:
				error = "Ошибка регистрации: Указанный логин уже используется.";
				break;
			case 15:
				error = "Передана дата в неверном формате. Использовать: 'dd.MM.yyyy hh:mm:ss' или 'dd.MM.yyyy'.";
				break;
			case 16:
				error = "Ошибка регистрации: Передан не верная ссылка на аватар.";
				break;
			case 17:
				error = "Операция не доступна, т.к. запущен резервный сервер.";
				break;
			case 18:
				error = "Ошибка отправки почты";
				break;
			case 19:
				error = "Чекин запрещен, т.к. не вышло время";
				break;
			case 20:
				error = "Версия приложения устарела";
				break;
			case 21:
				error = "Ошибка загрузки изображения";
				break;
			case 22:
				error = "Чекин. Событие не сегодня";
				break;

			default:
				break;
			}

			Log.v("AsyncConnectCallback", "error " + error);

			// For example, Status 2 takes the case 2 message, delivers it to onError and
			// broadcasts errorCode 2 with it; a code without a case passes a null message.
			callError(error);
			sendError(code, error);
		}
	}

	protected boolean needPrepare() {
		return false;
	}

	protected void onPrepare(JsonObject json) throws Exception {
	}

	private void sendError(int errorCode, String error) {
		if (context != null) {
			// The action is the package name plus a suffix. For package "ru.pellario.android" it
			// would be "ru.pellario.android.API_ERROR_BROADCAST".
			Intent intent = new Intent(context.getPackageName() + ".API_ERROR_BROADCAST");
			intent.putExtra("errorCode", errorCode);
			intent.putExtra("errorMessage", error);

			context.sendBroadcast(intent);
		}
	}

	public void callError(final String error) {

		// Only the first error is delivered, because setting cancelled here also blocks any later
		// callCompleted or callError.
		if (cancelled) {
			return;
		}

		cancelled = true;

		if (handler == null) {
			VAPIServer.getInstance().fireCallback(new Runnable() {
				@Override
				public void run() {
					onError(error);
				}
			});

		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onError(error);
				}
			});
		}
	}

	protected boolean needResult() {
		return false;
	}

	/**
	 * This does not set cancelled, so a later callError can still deliver onError. A cancel() made
	 * before the posted call runs drops it too.
	 */
	public void callCompleted(final JsonObject json) {

		if (cancelled) {
			return;
		}

		if (handler == null) {
			VAPIServer.getInstance().fireCallback(new Runnable() {
				@Override
				public void run() {
					if (!cancelled) onCompleted(json);

				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!cancelled) onCompleted(json);

				}
			});
		}
	}

	private void callClose() {
		if (handler == null) {
			VAPIServer.getInstance().fireCallback(new Runnable() {
				@Override
				public void run() {
					onClose();
				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onClose();
				}
			});
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Blocks later callError and callCompleted calls and any onCompleted already posted; an
	 * onError already posted and onClose still run, and the socket is not closed here.
	 */
	public void cancel() {
		this.cancelled = true;
	}

	class PrepareTask implements Runnable {

		private JsonObject json;

		public PrepareTask(JsonObject json) {
			this.json = json;
		}

		@Override
		public void run() {
			// An exception from onPrepare becomes a processing error through callError; otherwise
			// the JSON, as onPrepare left it, goes to callCompleted.
			try {
				onPrepare(json);
			} catch (Exception ex) {
				ex.printStackTrace();
				callError("Ошибка обработки данных");
				return;
			}

			callCompleted(json);
		}

	}

	/**
	 * Receives the parsed response whose Status was 0, through the route chosen by handler.
	 */
	public abstract void onCompleted(JsonObject json);

	/**
	 * Called on each socket close and after a failed request write; it does nothing by default.
	 */
	protected void onClose() {
	}

	/**
	 * Receives at most one message per callback object, through the same delivery route as
	 * onCompleted.
	 */
	public abstract void onError(String error);
}
