/*
 * Reads the input's best audio stream, decodes it, resamples each frame to the encoder's format,
 * rate and layout, and collects the samples in an audio FIFO. From there it encodes them in frames
 * of the encoder's size and writes the packets to the output file. Each packet moves through
 * decode, resample, encode and send in turn, and all four share the native contexts kept in the
 * fields. convert wraps run, so release frees whatever was allocated whichever code run returns.
 */
package tmn.videotomp3;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVAudioFifo;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * This converts the sound of a video file to MP3 with FFmpeg. convert runs on a worker thread and
 * reports through the update handler how much of the input has been read. The return codes are
 * the ones MainActivity.runencoding turns into messages; -14 means aborted.
 */
public class ConverterBackend {

    /**
     * Called on the thread that runs convert, with the share of input bytes read, from 0 to 1.
     */
    public interface updatehandle {
        void progress(float progress);
    }

    private updatehandle handler;
    /**
     * Set by doAbort from another thread and polled in run once per packet read; volatile so the
     * converting thread sees the change.
     */
    private volatile boolean abort;
    /**
     * True from the start of convert until release has finished.
     */
    private volatile boolean converting;

    private AVFormatContext ic;
    private AVFormatContext oc;
    private AVCodecContext dec;
    private AVCodecContext enc;
    private SwrContext swr;
    private AVAudioFifo fifo;
    private AVFrame frame;
    private AVFrame conv;
    private AVPacket pkt;
    private AVPacket outpkt;
    /**
     * Count of samples handed to the encoder so far; it gives each frame's pts in the 1/rate time
     * base.
     */
    private long samples;

    public void setUpdateHandler(updatehandle handler) {
        this.handler = handler;
    }

    public void doAbort() {
        abort = true;
    }

    public boolean isAbortSet() {
        return abort;
    }

    public boolean isConvertingProgress() {
        return converting;
    }

    /**
     * Returns 0 on success or a negative code for the failing step. It clears abort first, so a
     * doAbort made before the call has no effect.
     */
    public int convert(String in, String out, int kbits) {
        abort = false;
        converting = true;
        try {
            return run(in, out, kbits);
        } finally {
            // Runs on every return and on exceptions, so the native objects are freed before
            // converting drops to false.
            release();
            converting = false;
        }
    }

    private int run(String in, String out, int kbits) {
        // An empty pointer; avformat_open_input allocates the context into it.
        ic = new AVFormatContext(null);
        if (avformat_open_input(ic, in, null, null) < 0) {
            return -1;
        }
        if (avformat_find_stream_info(ic, (PointerPointer) null) < 0) {
            return -2;
        }
        // Index of the audio stream FFmpeg judges best; negative when the input has no audio.
        int si = av_find_best_stream(ic, AVMEDIA_TYPE_AUDIO, -1, -1, (AVCodec) null, 0);
        if (si < 0) {
            return -9;
        }
        AVCodecParameters par = ic.streams(si).codecpar();
        AVCodec decoder = avcodec_find_decoder(par.codec_id());
        if (decoder == null) {
            return -8;
        }
        dec = avcodec_alloc_context3(decoder);
        // Copies the stream's parameters, such as rate and channel layout, into the decoder before
        // it is opened.
        if (avcodec_parameters_to_context(dec, par) < 0 || avcodec_open2(dec, decoder, (AVDictionary) null) < 0) {
            return -3;
        }

        oc = new AVFormatContext(null);
        // The output format is guessed from the out name's extension; a format without a default
        // audio codec gives -4.
        if (avformat_alloc_output_context2(oc, null, null, out) < 0 || oc.oformat().audio_codec() == AV_CODEC_ID_NONE) {
            return -4;
        }
        AVCodec encoder = avcodec_find_encoder(oc.oformat().audio_codec());
        if (encoder == null) {
            return -10;
        }
        AVStream st = avformat_new_stream(oc, null);
        enc = avcodec_alloc_context3(encoder);
        if (st == null || enc == null) {
            return -6;
        }
        // The input's rate is kept when the encoder takes it, else 44.1 kHz; at most two channels.
        int rate = 44100;
        IntPointer rates = encoder.supported_samplerates();
        // Walks the zero-terminated rate list; a null list keeps 44100. Example: a 48000 Hz input
        // with 48000 in the list keeps 48000, while a 96000 Hz input that isn't listed falls back
        // to 44100.
        for (int i = 0; rates != null && rates.get(i) != 0; i++) {
            if (rates.get(i) == dec.sample_rate()) {
                rate = dec.sample_rate();
            }
        }
        // The encoder's first listed sample format; the resampler converts into it.
        enc.sample_fmt(encoder.sample_fmts().get(0));
        enc.sample_rate(rate);
        enc.time_base(av_make_q(1, rate));
        // Example: a six-channel input gets the default stereo layout, and a mono input stays
        // mono.
        av_channel_layout_default(enc.ch_layout(), Math.min(dec.ch_layout().nb_channels(), 2));
        // kbits of 0 or less keeps the input stream's bitrate; kbits 128 gives 128000 bit/s.
        enc.bit_rate(kbits > 0 ? kbits * 1000L : par.bit_rate());
        if (avcodec_open2(enc, encoder, (AVDictionary) null) < 0) {
            return -5;
        }
        if (avcodec_parameters_from_context(st.codecpar(), enc) < 0) {
            return -6;
        }
        st.time_base(enc.time_base());
        AVIOContext pb = new AVIOContext(null);
        if (avio_open(pb, out, AVIO_FLAG_WRITE) < 0) {
            return -7;
        }
        // Attached to the output context so that release closes the file through oc.pb().
        oc.pb(pb);
        if (avformat_write_header(oc, (AVDictionary) null) < 0) {
            return -7;
        }

        swr = new SwrContext(null);
        // Made with room for one sample; av_audio_fifo_write grows the FIFO as needed.
        fifo = av_audio_fifo_alloc(enc.sample_fmt(), enc.ch_layout().nb_channels(), 1);
        frame = av_frame_alloc();
        conv = av_frame_alloc();
        pkt = av_packet_alloc();
        outpkt = av_packet_alloc();
        samples = 0;
        if (swr_alloc_set_opts2(swr, enc.ch_layout(), enc.sample_fmt(), rate,
                dec.ch_layout(), dec.sample_fmt(), dec.sample_rate(), 0, null) < 0
                || swr_init(swr) < 0 || fifo == null || frame == null || conv == null || pkt == null || outpkt == null) {
            return -11;
        }

        // Progress is the share of the input's bytes read, sent at each new tenth of a percent.
        long size = avio_size(ic.pb());
        int step = -1;
        // Abort is only seen after a read returns, so a read that blocks delays it.
        while (av_read_frame(ic, pkt) >= 0) {
            if (abort) {
                return -14;
            }
            int ret = 0;
            // Packets of other streams, and packets the decoder refuses, are skipped without an
            // error.
            if (pkt.stream_index() == si && avcodec_send_packet(dec, pkt) >= 0) {
                ret = decode();
            }
            // Unreferenced before any return, so the packet's data is let go on every path.
            av_packet_unref(pkt);
            if (ret < 0) {
                return ret;
            }
            // Example: 2500000 of 10000000 bytes read gives now = 250, which is sent as 0.25;
            // Math.min caps the value at 1.
            int now = (size > 0) ? (int) (1000 * avio_tell(ic.pb()) / size) : step;
            if (now != step && handler != null) {
                step = now;
                handler.progress(Math.min(now / 1000f, 1f));
            }
        }

        // The decoder, the resampler, the last short frame and the encoder are flushed in turn.
        avcodec_send_packet(dec, null);
        int ret = decode();
        if (ret == 0) {
            // A null frame drains the samples the resampler has delayed.
            ret = resample(null);
        }
        if (ret == 0) {
            // Flushing lets the last, short frame out of the FIFO.
            ret = encode(true);
        }
        if (ret == 0) {
            // A null frame drains the encoder's buffered packets. The trailer below is written
            // only when every step returned 0.
            ret = send(null);
        }
        if (ret == 0 && av_write_trailer(oc) < 0) {
            ret = -12;
        }
        return ret;
    }

    /**
     * Takes every frame the decoder has ready. The loop ends when the decoder needs more input or
     * is drained, and both count as success.
     */
    private int decode() {
        while (avcodec_receive_frame(dec, frame) >= 0) {
            int ret = resample(frame);
            if (ret < 0) {
                return ret;
            }
        }
        return 0;
    }

    /** This empties the work frame and gives it the encoder's sample format, rate and layout. */
    private void clearConv() {
        // Dropping the old buffers first lets swr_convert_frame or av_frame_get_buffer allocate
        // new ones of the size needed.
        av_frame_unref(conv);
        conv.format(enc.sample_fmt());
        conv.sample_rate(enc.sample_rate());
        av_channel_layout_copy(conv.ch_layout(), enc.ch_layout());
    }

    /** This resamples one decoded frame, or flushes the resampler for null, into the FIFO. */
    private int resample(AVFrame in) {
        clearConv();
        // For a null input swr_convert_frame flushes. A FIFO write shorter than the frame counts
        // as failure.
        if (swr_convert_frame(swr, conv, in) < 0
                || av_audio_fifo_write(fifo, conv.extended_data(), conv.nb_samples()) < conv.nb_samples()) {
            return -11;
        }
        // Encodes every whole frame the FIFO now holds, so after each call less than one encoder
        // frame is left waiting.
        return encode(false);
    }

    /** This encodes whole encoder frames from the FIFO and, when flushing, the short rest. */
    private int encode(boolean flush) {
        int size;
        // Example: with frame_size 1152 and 3000 samples buffered, two frames of 1152 go out and
        // 696 stay. With flush set, those 696 go out as one last short frame.
        while ((size = av_audio_fifo_size(fifo)) >= enc.frame_size() || (flush && size > 0)) {
            clearConv();
            conv.nb_samples(Math.min(size, enc.frame_size()));
            if (av_frame_get_buffer(conv, 0) < 0
                    || av_audio_fifo_read(fifo, conv.extended_data(), conv.nb_samples()) < conv.nb_samples()) {
                return -11;
            }
            // The first frame gets pts 0 and the next 1152; in the 1/rate time base this is the
            // time in samples.
            conv.pts(samples);
            samples += conv.nb_samples();
            int ret = send(conv);
            if (ret < 0) {
                return ret;
            }
        }
        return 0;
    }

    /** This hands a frame, or null to flush, to the encoder and writes the packets it gives. */
    private int send(AVFrame f) {
        if (avcodec_send_frame(enc, f) < 0) {
            return -13;
        }
        int ret;
        while ((ret = avcodec_receive_packet(enc, outpkt)) >= 0) {
            // The stream's time base may differ from 1/rate after the header is written, so packet
            // times are converted from one to the other; the only stream is 0.
            av_packet_rescale_ts(outpkt, enc.time_base(), oc.streams(0).time_base());
            outpkt.stream_index(0);
            if (av_interleaved_write_frame(oc, outpkt) < 0) {
                return -12;
            }
        }
        // EAGAIN means the encoder wants more frames and EOF follows a flush; any other error
        // gives -13.
        return (ret == AVERROR_EAGAIN() || ret == AVERROR_EOF) ? 0 : -13;
    }

    /**
     * Called from convert's finally whatever state run stopped in; nulling the fields afterwards
     * makes the next convert start from nothing.
     */
    private void release() {
        av_frame_free(frame);
        av_frame_free(conv);
        av_packet_free(pkt);
        av_packet_free(outpkt);
        av_audio_fifo_free(fifo);
        // These three read through the pointer they are given, so a null one is passed over.
        if (swr != null) {
            swr_free(swr);
        }
        if (dec != null) {
            avcodec_free_context(dec);
        }
        if (enc != null) {
            avcodec_free_context(enc);
        }
        avformat_close_input(ic);
        if (oc != null && !oc.isNull()) {
            // Closes the output file that avio_open opened before the context holding it is freed.
            avio_closep(oc.pb());
            avformat_free_context(oc);
        }
        ic = oc = null;
        dec = enc = null;
        swr = null;
        fifo = null;
        frame = conv = null;
        pkt = outpkt = null;
    }
}
