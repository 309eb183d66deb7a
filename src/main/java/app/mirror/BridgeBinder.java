/*
 * Dispatches incoming Binder transactions to one owner object, chosen at construction by mode: a
 * descriptor callback (0), a URL forwarder (1), a state-change listener (2), the input-method
 * connection listener (3), shared-file import (4), a file-share session (5), task focus tracking
 * (6), the mirror IME server bridge (7), clipboard snapshots (8), and the handshake waiter for any
 * other value. onTransact switches on mode, casts target to that owner's type, then switches on
 * the transaction code. It reads Parcel fields in a fixed order that the sender must match.
 * Unknown codes either return false or fall back to Binder's default handling.
 */
package app.mirror;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;

import app.pairing.ClipboardPayload;
import com.mirotra.andfiles.helper.MirrorInputMethodService;
import com.mirotra.andfiles.helper.MirrorServerMain;
import handshake.ClientWaiter;
import ime.ConnectionListener;
import routing.RouteKey;
import tasks.PostedRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Binder that dispatches incoming transactions to the object it wraps;
 * {@code mode} selects which kind of owner {@code target} is.
 */
public final class BridgeBinder extends Binder {

	/**
	 * Set once by the constructor, it decides which cast onTransact applies to target, so a target
	 * of another type breaks that cast.
	 */
	public final int mode;
	public final Object target;

	public BridgeBinder(Object target, int mode) {
		super();
		this.mode = mode;
		this.target = target;
	}

	public BridgeBinder(int mode, Object target, boolean value) {
		super();
		this.mode = mode;
		this.target = target;
	}

	/**
	 * True only when the record is non-null, its label equals the session key, its rank equals
	 * both targetDisplay and the current route's displayId, its index equals the current route's
	 * generation, and its stamp is non-zero. For example, rank 0 and index 7 pass only while
	 * targetDisplay is 0 and the current route is display 0, generation 7.
	 */
	public boolean matchesSession(FileKey record) {
		if (record == null) return false;
		final RouteKey current = ((MirrorImeServerBridge) target).routeTracker.current();
		return ((MirrorImeServerBridge) target).session.key.equals(record.label)
				&& (((MirrorImeServerBridge) target).targetDisplay) == record.rank
				&& current != null && current.generation == record.index && current.displayId == record.rank
				&& record.stamp != 0L;
	}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (this.mode) {
            case 0: {
                // Code 2 hands the caller's binder to the owner and always replies 1, even when
                // linking throws.
                if (code == 2) {
                    try {
                        FileSaveBridge.linkBinder((FileSaveBridge) this.target, data.readStrongBinder());
                    } catch (Throwable ignored) {
                    }
                    if (reply != null) {
                        reply.writeInt(1);
                    }
                    return true;
                }
                if (code != 1) return false;
                ParcelFileDescriptor fd = null;
                boolean ok = false;
                try {
                    // Reads name, MIME type, size, hash, source int and then the descriptor, in
                    // the order the sender writes them.
                    String name = MirrorUtils.sanitizeFileName(data.readString());
                    String mime = MirrorUtils.sanitizeMimeType(data.readString());
                    long size = data.readLong();
                    String hash = MirrorUtils.sanitizeToken(data.readString());
                    int source = data.readInt();
                    fd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    if (((FileSaveBridge) this.target).open) {
                        DescriptorCallback cb = ((FileSaveBridge) this.target).listener;
                        // A true result means the callback took ownership of the descriptor;
                        // otherwise the finally block closes it.
                        if (cb != null) ok = cb.onRequest(name, mime, size, hash, source, fd);
                    }
                } catch (Throwable ignored) {
                } finally {
                    // The descriptor stays open only when the callback took it over.
                    if (!ok && fd != null) {
                        try {
                            fd.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Replies 0 when the owner is not open, has no listener, the callback refuses, or
                // reading throws.
                if (reply != null) reply.writeInt(ok ? 1 : 0);
                return true;
            }
			case 1: {
				if (code == 2) {
					try {
						FusionLinkClient.onBridgeBound((FusionLinkClient)this.target, data.readStrongBinder());
					} catch (Throwable throwable) {}
					if (reply != null) {
						reply.writeInt(1);
					}
					return true;
				}
				boolean ok = false;
				if (code == 1) {
					try {
						String url = data.readString();
						FusionLinkClient owner = (FusionLinkClient)this.target;
						// The URL is forwarded only while the owner is running and has a callback;
						// otherwise the reply is 0.
						if (owner.running && owner.callback != null) {
							ok = owner.callback.forwardUrlToMac(url);
						}
					} catch (Throwable throwable) {
						ok = false;
					}
					if (reply != null) {
						reply.writeInt(ok ? 1 : 0);
					}
					return true;
				}
				return false;
			}
			case 2: {
				StateChangeListener owner = (StateChangeListener)this.target;
				// 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the owner's
				// descriptor so callers can check which interface they reached.
				if (code == 1598968902) {
					if (reply != null) {
						reply.writeString(owner.descriptor);
					}
					return true;
				}
				// The accepted transaction code comes from the owner at run time instead of being
				// fixed here.
				if (code != owner.transactionCode) return false;
				if (data != null) {
					data.enforceInterface(owner.descriptor);
				}
				// A non-zero int means locked; a missing parcel counts as not locked.
				boolean locked = data != null && data.readInt() != 0;
				if (owner.handler != null) {
					// Posting moves the listener work off the binder thread onto the owner's
					// handler; with no handler the event is dropped but still reported as handled.
					owner.handler.post(new PostedRunnable(2, owner, locked));
				}
				return true;
			}
			case 3: {
				boolean handled = false;
				ConnectionListener owner = (ConnectionListener)this.target;
				// Only the same uid or a caller holding DUMP (0 is PERMISSION_GRANTED) gets
				// through; anyone else gets false with nothing read or replied.
				if (Binder.getCallingUid() == Process.myUid() || ((MirrorInputMethodService)owner.service).checkCallingPermission("android.permission.DUMP") == 0) {
					handled = true;
					try {
						FileKey record = MirrorUtils.readTokenRecord(data);
						String protocolId = data.readString();
						String peerId = data.readString();
						// Both strings must fit in 256 bytes and the record must parse, else
						// status 3 is written.
						if (record != null && MirrorUtils.fitsByteLimit(protocolId, 256, false) && MirrorUtils.fitsByteLimit(peerId, 256, false)) {
							switch (code) {
								case 19: {
									// The remaining long, int, long and int are read in argument
									// order, so the sender must write them in that order.
									ConnectionListener.handleTransferRequest(owner, record, protocolId, peerId, data.readLong(), data.readInt(), data.readLong(), data.readInt()).writeTo(reply);
									break;
								}
								case 20: {
									ConnectionListener.handleCopyRequest(owner, record, protocolId, peerId, data.readLong(), data.readInt(), data.readLong(), data.readInt()).writeTo(reply);
									break;
								}
								case 21: {
									// This int is read only to advance the parcel past it.
									data.readInt();
									PendingEntry pending;
									// The lookup and match run under the owner's lock, while
									// finishPending runs after the lock is released.
									synchronized (owner.lock) {
										pending = (PendingEntry)((ArrayMap)owner.pendingEntries).get(record);
										if (!ConnectionListener.matchesPending(pending, record, protocolId, peerId)) {
											ParcelableMessage.withStatus(4).writeTo(reply);
											break;
										}
									}
									owner.finishPending(record, null);
									byte[] metadata = new byte[0];
									byte[] metadataHash = new byte[0];
									// A fixed reply with zero values and two empty byte arrays;
									// the reader expects exactly this field order.
									reply.writeInt(2);
									reply.writeInt(1);
									reply.writeLong(0L);
									reply.writeInt(1);
									reply.writeByteArray(metadataHash);
									reply.writeByteArray(metadata);
									reply.writeLong(0L);
									break;
								}
								default: {
									return super.onTransact(code, data, reply, flags);
								}
							}
						} else {
							ParcelableMessage.withStatus(3).writeTo(reply);
						}
					}
					catch (Throwable throwable) {
						// Any failure while reading or handling turns into status 20.
						ParcelableMessage.withStatus(20).writeTo(reply);
					}
				}
				return handled;
			}
			case 4: {
				if (code == 2) {
					boolean ok = false;
					try {
						final String name = data.readString();
						final ParcelFileDescriptor fd0  = ParcelFileDescriptor.CREATOR.createFromParcel(data);

						// A null file means the copy failed, so the reply is 0 and no media scan
						// runs.
						File out = MirrorUtils.writeSharedFile(name, fd0);

						if (out != null) { ok = true; } else {ok = false;}
						Uri collectionUri = MediaIndexer.collectionUri;
						if (out != null) {
							MediaIndexer.scanFiles((Context) this.target, Collections.singletonList(out));
						}
					} catch (Throwable ignored) {
						ok = false;
					}
					if (reply != null) {
						reply.writeInt(ok ? 1 : 0);
					}
					return true;
				}
				// Code 3 is acknowledged with 1 without reading the parcel.
				if (code == 3) {
					if (reply != null) {
						reply.writeInt(1);
					}
					return true;
				}
			} return super.onTransact(code, data, reply, flags);
			case 5: {
				if (code == 1) {
					try {
						// Code 1 attaches the caller's binder and always replies 1, even if
						// attaching throws.
						FileShareSession.attachBinder((FileShareSession)this.target, data.readStrongBinder());
					} catch (Throwable throwable) {}
					if (reply != null) {
						reply.writeInt(1);
					}
					return true;
				}
				return false;
			}
			case 6: {
				FocusTracker owner = (FocusTracker)this.target;
				if (code == 1598968902) {
					if (reply != null) {
						reply.writeString(owner.descriptor);
					}
					return true;
				}
				// Only the owner's three task-event codes are handled here. Each one checks the
				// interface token and schedules a refresh without reading any payload.
				if (code != owner.onTaskStackChangedCode && code != owner.onTaskMovedToFrontCode && code != owner.onTaskFocusChangedCode) {
					return super.onTransact(code, data, reply, flags);
				}
				if (data != null) {
					data.enforceInterface(owner.descriptor);
				}
				owner.scheduleRefresh();
				return true;
			}
			case 7: {
				// Stays true unless handling throws, so most codes report success even when their
				// checks reject the request.
				boolean ok = true;
				MirrorImeServerBridge owner = (MirrorImeServerBridge)this.target;
				try {
					switch (code) {
						case 1: {
							// Register reads the session info, skips one int, then takes the
							// client's binder.
							StateSnapshot info = MirrorUtils.readSessionInfo(data);
							data.readInt();
							MirrorImeServerBridge.handleRegister(owner, info, data.readStrongBinder());
							break;
						}
						case 2: {
							StateSnapshot info = MirrorUtils.readSessionInfo(data);
							RouteKey route = MirrorImeServerBridge.toRoute(info);
							int user = data.readInt();
							boolean active = data.readBoolean();
							int display = data.readInt();
							boolean hasCursor = data.readBoolean();
							Rect cursorBounds = MirrorUtils.readRect(data);
							Rect cursorTextBounds = MirrorUtils.readRect(data);
							Rect cursorEditorBounds = MirrorUtils.readRect(data);
							DisplayInfo status = new DisplayInfo(active, display, hasCursor, cursorBounds, cursorTextBounds, cursorEditorBounds);
							// Logs only when the new status differs from the one stored for that
							// user.
							if (!MirrorUtils.equalsDisplayState(owner.statusFor(user), status)) {
								Log.i("AndDriveMirrorIme", "Received IME status via binder: active=" + active + " display=" + display + " user=" + user + " hasCursor=" + (status.cursorBounds != null));
							}
							boolean stale = owner.routeTracker.isStale(route);
							// A stale route, or a user or display that disagrees with the session
							// info, drops the status: the client is not marked seen and no route
							// is applied.
							if (stale || user != info.userId || display != info.displayId) {
								Log.i("AndDriveMirrorIme", "IME_HANDSHAKE status stale session=" + owner.session.id + " user=" + info.userId + " display=" + info.displayId + " epoch=" + info.epoch + " generation=" + info.generation + " statusDisplay=" + display);
								break;
							}
							// The client is marked seen first, then the status is published, then
							// the route is applied.
							MirrorImeServerBridge.markClientSeen(owner, route);
							MirrorImeServerBridge.notifyStatus(owner, user, status);
							owner.applyRoute(route, "client status");
							break;
						}
						case 5: {
							int userId = data.readInt();
							DisplayInfo current = owner.statusFor(userId);
							// Hiding keeps the display and cursor flag but marks the status
							// inactive and clears all bounds before the bridge is told.
							MirrorImeServerBridge.notifyStatus(owner, userId, new DisplayInfo(false, current.displayId, current.hasCursor, null, null, null));
							owner.bridge.onImeHidden(userId);
							break;
						}
						case 12: {
							int userId = data.readInt();
							DisplayInfo current = owner.statusFor(userId);
							// Detach publishes the same inactive status as hide, then notifies
							// onImeDetached instead.
							MirrorImeServerBridge.notifyStatus(owner, userId, new DisplayInfo(false, current.displayId, current.hasCursor, null, null, null));
							owner.bridge.onImeDetached(userId);
							break;
						}
						case 15: {
							FileKey record = MirrorUtils.readTokenRecord(data);
							String action = data.readString();
							Rect bounds = MirrorUtils.readRect(data);
							int index = data.readInt();
							// Input is forwarded only for the current session, with an action of
							// at most 256 bytes.
							if (matchesSession(record) && MirrorUtils.fitsByteLimit(action, 256, false)) {
								int n = record.rank;
								owner.bridge.onImeInput(record.label, n, record.index, record.stamp, action, bounds, index);
							}
							break;
						}
						case 16: {
							FileKey record = MirrorUtils.readTokenRecord(data);
							String action = data.readString();
							int keyCode = data.readInt();
							data.readInt();
							int repeatCount = data.readInt();
							int metaState = data.readInt();
							// The second int is skipped. The repeat count must lie between -1 and
							// 256.
							if (matchesSession(record) && MirrorUtils.fitsByteLimit(action, 256, false) && repeatCount >= -1 && repeatCount <= 256) {
								owner.bridge.onImeKey(record.label, record.rank, record.index, record.stamp, action, keyCode, repeatCount, metaState);
							}
							break;
						}
						case 17: {
							FileKey record = MirrorUtils.readTokenRecord(data);
							String action = data.readString();
							String callerTag = data.readString();
							int folderCount = data.readInt();
							// A count outside 1..256 returns false before any folder is read or
							// any reply is written.
							if (folderCount <= 0 || folderCount > 256) {
								return false;
							}
							ArrayList<SessionInfo> folders = new ArrayList<SessionInfo>(folderCount);
							int count = 1;
							for (int i = 0; i < folderCount; ++i) {
								int index = data.readInt();
								String filePath = data.readString();
								String devicePath = data.readString();
								long displayId = data.readLong();
								boolean valid = index == i && MirrorUtils.fitsByteLimit(filePath, 4096, false) && MirrorUtils.fitsByteLimit(devicePath, 512, false) && displayId >= -1L;
								// Any invalid entry clears count to 0, but the loop still reads
								// every entry so the binder that follows is read from the right
								// position. For example, with 3 folders where the second carries
								// index 5, count ends at 0 and the reply is 0.
								count &= (valid ? 1 : 0);
								folders.add(new SessionInfo(index, filePath, devicePath, displayId));
							}
							IBinder future = data.readStrongBinder();
							boolean scheduled = false;
							// The command also needs a live future binder and both strings within
							// 256 bytes.
							if (count != 0 && future != null && future.isBinderAlive() && matchesSession(record) && MirrorUtils.fitsByteLimit(action, 256, false) && MirrorUtils.fitsByteLimit(callerTag, 256, false)) {
								int n = record.rank;
								scheduled = owner.bridge.onImeCommand(record.label, n, record.index, record.stamp, action, callerTag, folders, future);
							}
							// Writes 1 only when the bridge accepted the command.
							reply.writeInt(scheduled ? 1 : 0);
							break;
						}
						case 18: {
							FileKey record = MirrorUtils.readTokenRecord(data);
							String action = data.readString();
							int autoHiding = data.readInt();
							if (matchesSession(record) && MirrorUtils.fitsByteLimit(action, 256, true)) {
								owner.bridge.onImeClose(record.label, record.rank, record.index, record.stamp, action, autoHiding);
							}
							// Returns directly instead of breaking; the result is the same true.
							return true;
						}
						case 22: {
							FileKey record = MirrorUtils.readTokenRecord(data);
							String action = data.readString();
							String callerTag = data.readString();
							long occurrence = data.readLong();
							int count = data.readInt();
							// The payload is read before the checks, so the whole request is
							// consumed even when it is ignored.
							ParcelableMessage payload = ParcelableMessage.readFrom(data);
							if (matchesSession(record) && MirrorUtils.fitsByteLimit(action, 256, false) && MirrorUtils.fitsByteLimit(callerTag, 256, false)) {
								int n = record.rank;
								owner.bridge.onImeClipboard(record.label, n, record.index, record.stamp, action, callerTag, occurrence, count, payload);
							}
							break;
						}
						case 23: {
							int parkInt = data.readInt();
							IBinder target = data.readStrongBinder();
							MirrorImeServerBridge.parkBinder(owner, parkInt, target);
							break;
						}
						default: {
							return super.onTransact(code, data, reply, flags);
						}
					}
				}
				catch (Throwable throwable) {
					// Any exception is logged and reported to Binder as unhandled.
					Log.w("AndDriveMirrorIme", "Bridge server transact failed: " + throwable.getMessage());
					ok = false;
				}
				return ok;
			}
            case 8: {
                boolean ok = false;
                // Only codes 9 and 10 are handled; the rest go to Binder's default handling.
                if (!(code == 9 || code == 10)) return super.onTransact(code, data, reply, flags);
                try {
                    ClipboardPayload payload;
                    if (code == 10) {
                        String pathIn = data.readString();
                        // Code 10 loads a staged image from a path. Code 9 carries a kind byte and
                        // inline bytes, with a null array replaced by an empty one.
                        payload = MirrorUtils.readStagedImage(pathIn);
                    } else {
                        byte kind = data.readByte();
                        byte[] loaded = data.createByteArray();
                        if (loaded == null) loaded = new byte[0];
                        payload = new ClipboardPayload(kind, loaded, 1);
                    }
                    ClipboardMonitor mr = ((MirrorServerMain) this.target).clipboardRouter;
                    byte kind = payload.kind;
                    // Kind 2 stores an empty payload as current, yet listeners still receive the
                    // payload as received.
                    if (kind == 2) {
                        mr.current = MirrorUtils.emptyPayload();
                    } else {
                        mr.current = payload;
                    }
                    // Clears any pending read once a snapshot arrives.
                    mr.pendingRead = null;
                    MirrorServerMain.logInfo("Received Android image clipboard snapshot from helper activity, kind=" + kind);
                    mr.listeners.dispatch(payload);
                    ok = true;
                } catch (Throwable t) {
                    MirrorServerMain.logInfo("Failed to receive read-clipboard snapshot: " + ErrorText.describe(t.getMessage()));
                }
                return ok;
            }
			default: {
				switch (code) {
					case 1: {
						// compareAndSet lets only the first bind signal count; later ones change
						// nothing but still return true.
						if (!((ClientWaiter)this.target).bindSignaled.compareAndSet(false, true)) break;
						((ClientWaiter)this.target).bound = true;
						((ClientWaiter)this.target).bindLatch.countDown();
						ClientWaiter waiter = (ClientWaiter)this.target;
						// A successful bind also releases the result latch, unless a result was
						// already signaled.
						if (waiter.resultSignaled.compareAndSet(false, true)) {
							waiter.resultLatch.countDown();
						}
						break;
					}
					case 2: {
						// Releases the bind latch without setting bound, which leaves bound
						// unchanged.
						if (!((ClientWaiter)this.target).bindSignaled.compareAndSet(false, true)) break;
						((ClientWaiter)this.target).bindLatch.countDown();
						ClientWaiter waiter = (ClientWaiter)this.target;
						if (waiter.resultSignaled.compareAndSet(false, true)) {
							waiter.resultLatch.countDown();
						}
						break;
					}
					case 3: {
						// Marks the waiter rejected and releases the result latch, once only.
						if (!((ClientWaiter)this.target).resultSignaled.compareAndSet(false, true)) break;
						((ClientWaiter)this.target).rejected = true;
						((ClientWaiter)this.target).resultLatch.countDown();
						break;
					}
					case 4: {
						// Releases the result latch without marking rejected.
						if (!((ClientWaiter)this.target).resultSignaled.compareAndSet(false, true)) break;
						((ClientWaiter)this.target).resultLatch.countDown();
						break;
					}
					default: {
						return false;
					}
				}
				return true;
			}
		}
	}

}
