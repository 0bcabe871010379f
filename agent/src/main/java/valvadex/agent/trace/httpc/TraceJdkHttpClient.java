/*
 * Traces asynchronous JDK HttpClient requests by opening an HTTP-call step before sendAsync,
 * releasing the transaction's in-flight markers once sendAsync returns, and closing the step when
 * the returned future completes. startSendAsync pushes the step, records the request on the
 * TraceContext and sets the per-thread caller step id and injection flag on ForJdkHttpClient11.
 * endSendAsync clears that state and passes an AsyncHttpcContext to the proxy's wrapFuture.
 * onFutureComplete uses that context to set status, errors and elapsed time, feed the meters and
 * pop the step. A null context from the first call makes the later two pass the call through, and
 * every error is logged and swallowed so the traced request itself proceeds.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.IJdkHttpClient11;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.http.HttpStatus;
import valvadex.lang.step.HttpcStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

/**
 * JDK 11+ HttpClient 트레이싱의 static 타겟 메서드.
 * <p>
 * 호출 순서: startSendAsync → endSendAsync (프록시의 wrapFuture로 future를 감쌈) →
 *   onFutureComplete (future 완료 시)
 */
public class TraceJdkHttpClient {

    private static final Configure conf = Configure.getInstance();

    /**
     * sendAsync 호출 전 실행.
     * HttpcStepX step을 생성하고 TraceContext에 push한다.
     *
     * @return AsyncHttpcContext 객체, 트레이싱 대상이 아니면 null
     */
    public static Object startSendAsync(Object thisObj, Object request) {
        try {
            if (conf.httpc_enabled == false)
                return null;
            if (!ConfTrace.trace_jdkhttpclient_enabled)
                return null;

            // send() 내부에서 호출된 경우 스킵 (이중 트레이싱 방지)
            int depth = ForJdkHttpClient11.sendDepth.get();
            if (depth > 0) {
                if (ConfTrace.debug_jdkhttpclient_enabled) {
                    Logger.println("JdkHttpClient11",
                            "startSendAsync: inside send() depth=" + depth + " - skip");
                }
                return null;
            }

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null)
                return null;

            // A nonzero active_httpc_hash means an outer HTTP call step is still open on this
            // transaction; endSendAsync resets it to 0, so one sendAsync pushes at most one step.
            if (ctx.active_httpc_hash != 0)
                return null;

            // The sampling key is settled before the step is pushed and before the injection flag
            // is raised below.
            setRatedMtraceKey(ctx);

            // IJdkHttpClient11 프록시를 통해 요청 정보 추출
            IJdkHttpClient11 proxy = ForJdkHttpClient11.getProxyByClass(thisObj.getClass());

            String host = proxy.getHost(request);
            int port = proxy.getPort(request);
            String uri = proxy.getURI(request);
            String method = proxy.getMethod(request);

            if (ConfTrace.debug_jdkhttpclient_enabled) {
                Logger.println("JdkHttpClient11",
                        "startSendAsync: method=" + method
                                + " host=" + host
                                + " port=" + port
                                + " uri=" + uri);
            }

            String normalizedUrl = uri != null ? uri : "/";
            if (ConfTrace.trace_origin_httpc_enabled) {
                normalizedUrl = HttpcUrlNorm.normalize(normalizedUrl, new HttpcStepX());
            } else {
                normalizedUrl = HttpcUrlNorm.normalize(normalizedUrl);
            }
            if (normalizedUrl == null || normalizedUrl.length() == 0)
                normalizedUrl = "/";

            // HttpcStepX 생성 및 push
            HttpcStepX step = new HttpcStepX();
            step.stepId = TraceContext.getNextCallerStepId();
            step.start_time = ctx.getElapsedTime();
            step.driver = "JdkHttpClient";

            // The step keeps only the hash; registering the text in HTTPC_URL lets the hash be
            // resolved back to the URL later.
            int urlHash = HashUtil.hash(normalizedUrl);
            step.url = urlHash;
            DataTextAgent.HTTPC_URL.add(urlHash, normalizedUrl);

            // With host-port mode on and a positive port, host and port are hashed together, e.g.
            // "api:8080", and step.port is zeroed so the port is not recorded twice. Otherwise the
            // host is hashed alone when not null, and the raw port is kept, including zero or
            // negative values.
            if (conf.httpc_hostport_enabled && port > 0) {
                String hostPort = host + ":" + port;
                step.host = HashUtil.hash(hostPort);
                DataTextAgent.HTTPC_HOST.add(step.host, hostPort);
                step.port = 0;
            } else {
                if (host != null) {
                    step.host = HashUtil.hash(host);
                    DataTextAgent.HTTPC_HOST.add(step.host, host);
                }
                step.port = port;
            }

            // The ctx fields mirror the in-flight call only until endSendAsync clears them. The
            // step itself stays pushed until onFutureComplete pops it.
            ctx.profile.push(step);
            ctx.active_httpc_hash = urlHash;
            ctx.httpc_url = normalizedUrl;
            ctx.httpc_host = host;
            ctx.httpc_port = port;
            ctx.httpc_stime = step.start_time;

            // These per-thread values are visible only on this thread while sendAsync runs, and
            // endSendAsync resets them.
            ForJdkHttpClient11.callerStepId.set(step.stepId);
            ForJdkHttpClient11.injectEnabled.set(Boolean.TRUE);

            if (ConfTrace.debug_jdkhttpclient_enabled) {
                Logger.println("JdkHttpClient11",
                        "startSendAsync: step pushed urlHash=" + urlHash + " stepId=" + step.stepId);
            }

            // The context carries the transaction and step to onFutureComplete, which may run on
            // whatever thread completes the future.
            return new AsyncHttpcContext(ctx, step);

        } catch (Throwable t) {
            Logger.println("JdkHttpClient11", 10, "startSendAsync error: " + t, t);
            return null;
        }
    }

    /**
     * sendAsync 호출 후 실행.
     * 반환된 future를 프록시의 wrapFuture로 감싸서 완료 콜백을 연결한다.
     *
     * @param asyncCtxObj startSendAsync가 반환한 AsyncHttpcContext (null 가능)
     * @param future      sendAsync 반환값
     * @param thisObj     HttpClient 객체
     * @return 감싼 future, 트레이싱 대상이 아니거나 오류 시 원래 future
     */
    public static Object endSendAsync(Object asyncCtxObj, Object future, Object thisObj) {
        // injection 플래그 해제
        ForJdkHttpClient11.injectEnabled.set(Boolean.FALSE);
        // The reset comes before the null check, so the flags are cleared even when startSendAsync
        // returned null or failed.
        ForJdkHttpClient11.callerStepId.set(0L);

        if (asyncCtxObj == null || future == null)
            return future;

        try {
            AsyncHttpcContext asyncCtx = (AsyncHttpcContext) asyncCtxObj;
            if (ConfTrace.debug_jdkhttpclient_enabled) {
                Logger.println("JdkHttpClient11", "endSendAsync: stepId=" + asyncCtx.step.stepId);
            }

            // active_httpc_hash 해제 (이후 sendAsync에서 중첩 추적 가능)
            asyncCtx.txContext.active_httpc_hash = 0;
            // Only the transaction's markers are cleared here. The step remains open in the
            // profile.
            asyncCtx.txContext.httpc_url = null;
            asyncCtx.txContext.httpc_host = null;
            asyncCtx.txContext.httpc_port = 0;
            asyncCtx.txContext.httpc_stime = 0;

            // 프록시를 통해 future를 감싸 완료 콜백 연결
            IJdkHttpClient11 proxy = ForJdkHttpClient11.getProxyByClass(thisObj.getClass());
            // The wrapped future replaces the value sendAsync returns to the caller, so completion
            // reaches onFutureComplete through it.
            return proxy.wrapFuture(future, asyncCtx);

        } catch (Throwable t) {
            Logger.println("JdkHttpClient11", 10, "endSendAsync error: " + t, t);
            return future;
        }
    }

    /**
     * future 완료 시 호출 (async 모드 step 종료).
     *
     * @param asyncCtxObj AsyncHttpcContext (null이면 무시)
     * @param status      HTTP 응답 상태 코드
     * @param thr         예외 (성공 시 null)
     */
    public static void onFutureComplete(Object asyncCtxObj, int status, Throwable thr) {
        // A null context means startSendAsync pushed no step, so there is nothing to close.
        if (asyncCtxObj == null) return;
        try {
            AsyncHttpcContext asyncCtx = (AsyncHttpcContext) asyncCtxObj;
            TraceContext ctx = asyncCtx.txContext;
            HttpcStepX step = asyncCtx.step;

            if (ConfTrace.debug_jdkhttpclient_enabled) {
                Logger.println("JdkHttpClient11",
                        "onFutureComplete: status=" + status + " thr=" + thr
                                + " stepId=" + step.stepId);
            }

            step.status = status;

            // An exception takes priority. The status check runs only when there is no throwable
            // and status errors are enabled.
            if (thr != null) {
                attachExceptionError(ctx, step, thr);
            } else if (conf.httpc_status_error_enable) {
                checkStatusError(ctx, step, status, null);
            }

            // Elapsed time uses the same transaction clock as start_time, e.g. start 120 and now
            // 470 gives 350. A negative difference is clamped to 0.
            int elapsed = ctx.getElapsedTime() - step.start_time;
            if (elapsed < 0) elapsed = 0;
            step.elapsed = elapsed;

            // The slow error is recorded only when no other error was set, so a failed call is
            // reported once. For example, with a maximum of 3000, an elapsed time of 3500 and no
            // error, the call is marked slow.
            if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
                attachSlowError(ctx, step);
            }

            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;

            // The step is popped last, after the transaction counters include it.
            ctx.profile.pop(step);

        } catch (Throwable t) {
            Logger.println("JdkHttpClient11", 10, "onFutureComplete error: " + t, t);
        }
    }

    /**
     * MSA 샘플링을 위한 트랜잭션 키 설정.
     * mtid == 0일 때 mtrace_rate 비율에 따라 설정하며, 트랜잭션당 1회만 확인한다.
     */
    public static void setRatedMtraceKey(TraceContext ctx) {
        // The sampling decision is made at most once per transaction, even when mtid stays 0.
        if (ctx.mtid_build_checked == false) {
            if (ctx.mtid == 0) {
                long next = KeyGen.next();
                // next / 100 % 100 gives a bucket from 0 to 99, and the rate works as a
                // percentage. For example, next = 123456 gives 34, which is sampled when
                // mtrace_rate is 50.
                if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate) {
                    ctx.mtid = next;
                }
            }
            ctx.mtid_build_checked = true;
        }
    }

    // =====================================================================
    //  에러 처리 헬퍼
    // =====================================================================

    private static void checkStatusError(TraceContext ctx, HttpcStepX step, int status, String statusReason) {
        // Statuses below 400 and those in the ignore set record no error and leave step.error
        // unchanged.
        if (status < 400)
            return;

        if (conf.httpc_status_ignore.contains(status))
            return;

        ErrorArg arg = new ErrorArg();
        arg.exception = VALVADEX_ERROR.httpc_error;
        if (statusReason == null || statusReason.length() == 0) {
            // With no reason given, the reason comes from HttpStatus, and the message ends with
            // the code, e.g. "(status 503)".
            statusReason = HttpStatus.reason(status, "");
        }
        arg.message = statusReason + "(status " + status + ")";
        arg.status = status;
        // Unlike the exception and slow paths, this error carries only the service hash, not the
        // whole trace context.
        arg.serviceHash = ctx.service_hash;
        arg.appendHttpc(step.url);

        // The value returned by addError becomes step.error, which the slow check and the meters
        // compare against zero.
        step.error = StatError.getInstance().addError(arg);
    }

    private static void attachExceptionError(TraceContext ctx, HttpcStepX step, Throwable thr) {
        ErrorArg arg = new ErrorArg();
        arg.exception = thr;
        arg.message = thr.getMessage();
        arg.status = step.status;
        arg.setTraceCtx(ctx);
        arg.appendHttpc(step.url);
        step.error = StatError.getInstance().addError(arg);
    }

    private static void attachSlowError(TraceContext ctx, HttpcStepX step) {
        ErrorArg arg = new ErrorArg();
        arg.exception = VALVADEX_ERROR.slow_httpc;
        arg.message = VALVADEX_ERROR.slow_httpc.getMessage();
        arg.status = step.status;
        arg.setTraceCtx(ctx);
        arg.appendHttpc(step.url);
        step.error = StatError.getInstance().addError(arg);
    }
}
