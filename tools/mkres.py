#!/usr/bin/env python3
"""Writes the game's placeholder resources to src/main/resources/res/.

logo.bin, img.bin, sound.bin: int count, then per entry int length + bytes
(PNG images, WAV sounds). string.bin: int count, then count writeUTF strings.
dialoge.bin: int count, then per entry int chapter + writeUTF string whose
lines, separated by '\\n', read speaker|portrait|body.
All ints are big-endian, as DataInputStream reads them. Output is deterministic.
Standard library only.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                   '..', 'src', 'main', 'resources', 'res')


def png(width, height, pixel, alpha=False):
    """PNG bytes (8-bit RGB, or RGBA with alpha) for pixel(x, y) -> (r, g, b[, a])."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw.extend(pixel(x, y))

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data +
                struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))

    return (b'\x89PNG\r\n\x1a\n' +
            chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6 if alpha else 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(bytes(raw), 9)) +
            chunk(b'IEND', b''))


def framed(width, height, fill, frame, border=3):
    """Flat fill with a border of frame colour."""
    def pixel(x, y):
        edge = min(x, y, width - 1 - x, height - 1 - y)
        return frame if edge < border else fill
    return png(width, height, pixel)


def background(x, y):
    """Full-screen backdrop: dark vertical gradient inside a thin frame."""
    if min(x, y, 239 - x, 319 - y) < 2:
        return (90, 70, 40)
    t = y / 319.0
    return (int(20 + 30 * t), int(16 + 10 * t), int(50 + 40 * t))


def emblem(x, y):
    """Title logo: framed panel with a centred diamond."""
    if min(x, y, 179 - x, 63 - y) < 3:
        return (230, 190, 60)
    if abs(x - 90) / 50.0 + abs(y - 32) / 24.0 <= 1.0:
        return (200, 40, 40)
    return (30, 90, 50)


def wav(samples):
    """8 kHz, 8-bit unsigned, mono PCM WAV."""
    data = bytes(samples)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' +
            b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) +
            b'data' + struct.pack('<I', len(data)) + data)


def tone(freq, seconds, volume=50):
    """Sine tone with short fade in and out, as unsigned 8-bit samples."""
    n = int(8000 * seconds)
    out = []
    for i in range(n):
        fade = min(1.0, i / 80.0, (n - i) / 80.0)
        out.append(128 + int(volume * fade * math.sin(2 * math.pi * freq * i / 8000)))
    return out


def sweep(start, end, seconds, volume=60):
    """Square wave sliding from start to end Hz."""
    n = int(8000 * seconds)
    out = []
    phase = 0.0
    for i in range(n):
        phase += (start + (end - start) * i / n) / 8000.0
        fade = min(1.0, (n - i) / 40.0)
        out.append(128 + int(volume * fade * (1 if phase % 1.0 < 0.5 else -1)))
    return out


def pack(entries):
    return struct.pack('>i', len(entries)) + b''.join(
        struct.pack('>i', len(e)) + e for e in entries)


def utf(s):
    """Java DataOutputStream.writeUTF (plain UTF-8 is the same for BMP text without NUL)."""
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s)
    b = s.encode('utf-8')
    assert len(b) < 65536
    return struct.pack('>H', len(b)) + b


TEXTS = [
    # 0: help
    "【操作说明】\n"
    "2键：向上移动\n8键：向下移动\n4键：向左移动\n6键：向右移动\n"
    "5键：攻击，连按可以打出连击\n"
    "0键：按住蓄力，松开放出强力一击\n"
    "7键：高跳\n9键：冲刺\n"
    "1键：向左上方跳跃\n3键：向右上方跳跃\n"
    "左软键：打开菜单\n"
    "\n【游戏目标】\n"
    "打倒每一关的敌人，找到出口过关。有的关卡要先操作机器打开大门，"
    "有的关卡要先找到门卡才能前进。\n"
    "\n【道具】\n"
    "打倒敌人后有时会掉落道具。吃下食物可以恢复体力，捡起宝物可以增加分数。\n"
    "\n【存档】\n"
    "每过一关，游戏都会自动保存。选择“载入游戏”可以从上次过关的地方继续。\n"
    "\n【小提示】\n"
    "被敌人包围时，用冲刺脱身。蓄力攻击威力很大，但蓄力时要留意背后的敌人。",
    # 1: about
    "这是一款横版动作过关游戏。\n"
    "\n你将扮演年轻的忍者多纳泰罗，在夜色笼罩的城市里穿行，"
    "和同伴们一起对抗作恶多端的黑影帮。\n"
    "\n游戏共有八个章节，每一章都有不同的场景和敌人。越往后走，敌人越强，机关也越多。\n"
    "\n操作虽然简单，但想拿到好的评价，就要少受伤、多连击、尽快过关。"
    "每关结束时会按照你的表现给出评价，看看你能不能成为资深的忍术大师。\n"
    "\n本作的画面和音效都是最简单的占位素材：纯色的方块，几段短短的提示音。"
    "好玩的地方，全在出招、闪避和过关的节奏里。\n"
    "\n如果你觉得某一关太难，不妨先回到前面的关卡练习连击和冲刺，"
    "熟悉了敌人的动作，再来挑战。\n"
    "\n本游戏中的人物、地点和故事全部是虚构的，如有雷同，纯属巧合。\n"
    "\n感谢你的游玩，祝你玩得开心！",
    # 2: short text
    "游戏暂停，按左软键返回游戏。",
    # 3: before chapter 1
    "街头的小喽啰被赶跑了。多纳泰罗从他们口中得知，黑影帮正在码头的仓库里"
    "搬运一批可疑的货物。\n\n他决定趁着夜色潜入仓库，查个清楚。仓库里守卫森严，"
    "要小心埋伏。",
    # 4: new game
    "夜城的夜晚从来不安静。\n"
    "\n最近，一个叫做黑影帮的组织在城里四处作乱。他们抢劫商店，破坏工厂，"
    "还把许多无辜的市民抓走了。\n"
    "\n黑影帮的首领斯雷德身手高强，心狠手辣，从来没有人见过他面具下的样子。\n"
    "\n在城市的地下深处，住着一位隐居的忍术大师斯普林特。他收养了几个孩子，"
    "从小教他们练习忍术。\n"
    "\n多纳泰罗是其中最聪明的一个。他喜欢研究各种机器，也擅长使用长棍。\n"
    "\n这天夜里，师父把大家叫到身边：\n"
    "“黑影帮越来越猖狂了。你们学艺多年，是时候去保护这座城市了。”\n"
    "“记住，忍者的力量不是用来炫耀的，而是用来守护别人的。”\n"
    "\n多纳泰罗握紧长棍，和兄弟们一起跃入了夜色之中。",
    # 5: before chapter 2
    "仓库里的货物原来是偷来的机器零件。线索指向城东一座废弃的工厂。\n\n"
    "听说工厂的大门要靠机器才能打开，这正是多纳泰罗最拿手的事。",
    # 6: before chapter 5
    "斯雷德败退了，逃走前却留下一句话：“真正的好戏还在后头。”\n\n"
    "多纳泰罗追着他的手下，来到了城中心的高楼。",
    # 7: before chapter 6
    "高楼的顶层藏着黑影帮的秘密基地。楼里到处是机关和守卫，"
    "没有门卡就无法前进。\n\n多纳泰罗必须先找到门卡。",
    # 8: before chapter 7
    "基地深处，斯雷德正在等待。这一次，他不会再逃了。\n\n"
    "师父的话在耳边响起：“不要让愤怒蒙住你的双眼。”\n\n最后的决战开始了。",
    # 9: ending
    "斯雷德倒下了，黑影帮也随之瓦解。被抓走的市民都平安回到了家中。\n"
    "\n天亮的时候，多纳泰罗和兄弟们回到地下，向师父报告。\n"
    "\n师父微笑着说：“你们做得很好。但要记住，修行永远没有终点。”\n"
    "\n城市又恢复了往日的平静。\n\n全剧终",
]

DIALOGUE = [
    (0, [
        "斯普林特|0|孩子们，今晚是你们第一次出任务，千万不要大意。",
        "多纳泰罗|0|放心吧，师父！我已经把路线研究好了。",
        "来昂那多|0|黑影帮的人就在前面的街区，我们分头行动。",
        "多纳泰罗|1|好，这条街交给我。谁敢捣乱，先问问我的长棍！",
        "斯普林特|0|记住，打不过就撤，保住性命最要紧。",
        "多纳泰罗|2|明白！出发！",
    ]),
    (3, [
        "来昂那多|0|多纳泰罗，前面的路被铁门挡住了。",
        "多纳泰罗|1|让我看看……门边有台控制机器，应该能打开它。",
        "来昂那多|0|小心，附近可能有埋伏。",
        "多纳泰罗|2|交给我吧，你在后面掩护我！",
    ]),
    # Lines 0-2 are the briefing, 3-4 the boss meeting, 5 his defeat.
    (4, [
        "斯普林特|0|我感觉到一股强大的杀气，斯雷德本人就在这里。",
        "多纳泰罗|1|终于要见到黑影帮的首领了吗？",
        "斯普林特|0|他的刀法非常厉害，千万不要和他硬拼。",
        "斯雷德|0|哼，一直在坏我好事的，就是你这个小子？",
        "多纳泰罗|2|斯雷德！今天就让黑影帮到此为止！",
        "斯雷德|0|可恶……这次算你走运，我们还会再见的！",
    ]),
    (7, [
        "斯雷德|0|你居然能找到这里，看来我小看你了。",
        "多纳泰罗|1|被你抓走的人在哪里？快把他们放了！",
        "斯雷德|0|想救人？先打赢我再说！",
        "多纳泰罗|2|这一次，你逃不掉了！",
    ]),
]


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        'logo.bin': pack([
            framed(200, 120, (40, 40, 90), (200, 200, 220)),
            framed(170, 40, (120, 140, 160), (60, 70, 90), 2),
            framed(120, 80, (60, 120, 200), (20, 40, 90)),
            framed(200, 100, (40, 110, 60), (220, 200, 80)),
        ]),
        'img.bin': pack([
            png(240, 320, background),
            framed(160, 14, (210, 120, 30), (80, 40, 10), 2),
            png(180, 64, emblem),
        ]),
        'sound.bin': pack([
            wav(sum((tone(f, 0.2) for f in
                     (523, 659, 784, 659, 587, 698, 880, 698)), [])),
            wav(sweep(400, 150, 0.08)),
            wav(tone(880, 0.07) + tone(1320, 0.12)),
        ]),
        'string.bin': struct.pack('>i', len(TEXTS)) + b''.join(utf(t) for t in TEXTS),
        'dialoge.bin': struct.pack('>i', len(DIALOGUE)) + b''.join(
            struct.pack('>i', c) + utf('\n'.join(lines)) for c, lines in DIALOGUE),
    }
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
        print(name, len(files[name]))


if __name__ == '__main__':
    main()
